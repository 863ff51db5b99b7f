/*
 * Bean naming the consumer ID, topic and tag of one subscription. MqMessageListener builds its
 * deduplication key prefix from the consumer ID.
 */
package com.elreno.common.bo;

/**
 * MQ订阅信息：消费者ID、主题、标签（均为配置文件中的键）
 */
public class MqSubScribeSingleBO {

	private String consumerId;

	private String topic;

	private String tag;

	public String getConsumerId() {
		return consumerId;
	}

	public void setConsumerId(String consumerId) {
		this.consumerId = consumerId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
