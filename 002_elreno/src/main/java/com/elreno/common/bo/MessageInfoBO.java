/*
 * Serializable holder for one message kept in the cache: topic, tag, key, the raw body bytes, and
 * a consumer status whose null marks a message still waiting to be consumed.
 */
package com.elreno.common.bo;

import java.io.Serializable;

/**
 * 本地模式下缓存中保存的消息
 */
public class MessageInfoBO implements Serializable {

	/**
	 * Fixed so that copies already serialized into the cache stay readable after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String topic;

	private String tag;

	private String key;

	private byte[] body;

	/** 消费状态，null:待消费 */
	private Integer consumerStatus;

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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public Integer getConsumerStatus() {
		return consumerStatus;
	}

	public void setConsumerStatus(Integer consumerStatus) {
		this.consumerStatus = consumerStatus;
	}
}
