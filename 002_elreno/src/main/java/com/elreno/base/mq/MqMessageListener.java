/*
 * Deduplicates message handling per consumer ID using status flags in the cache, keyed by the
 * consumer prefix plus the message ID. Before execute runs, the key is set to in-progress.
 * Afterwards it becomes success or failure. A stored success commits redelivered copies without
 * running the consumer again, and a stored in-progress asks the broker to redeliver later. Any
 * other value, including failure or no value, runs the consumer.
 */
package com.elreno.base.mq;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.elreno.base.util.LogUtils;
import com.elreno.base.util.SerializeUtils;
import com.elreno.common.cache.service.CacheService;

/**
 * 远程MQ消息监听：按消费者ID和消息ID去重后交给消费者处理（每个消费组各消费一次）
 */
public class MqMessageListener implements MessageListener {

	/** 缓存保存时长（秒） */
	private static final int EXPIRE_SECONDS = (int) (MqConstants.MQ_EXPIRE / 1000);

	private final CacheService cacheService;

	private final MqCunsumer mqc;

	/** 订阅的tag表达式；execute 收到的是消息自身的tag */
	private final String tag;

	/** 消费标记的键前缀：各消费者（消费组）各自去重 */
	private final String keyPrefix;

	public MqMessageListener(CacheService cacheService, MqCunsumer mqc, String tag) {
		this.cacheService = cacheService;
		this.mqc = mqc;
		this.tag = tag;
		// Computed once from subscribe(). For consumer "CID_ORDER" the prefix is MQ_PREFIX
		// followed by "CID_ORDER:", so each consumer ID tracks the same message separately.
		this.keyPrefix = MqConstants.MQ_PREFIX + mqc.subscribe().getConsumerId() + ":";
	}

	@Override
	public Action consume(Message message, ConsumeContext context) {
		String key = keyPrefix + message.getMsgID();
		// The cast requires these keys to hold Integer values.
		Integer status = (Integer) cacheService.get(key);
		if (MqConstants.CONSUMER_STATUS_SUCCESS.equals(status)) {
			// 已消费过
			return Action.CommitMessage;
		}
		if (MqConstants.CONSUMER_STATUS_UPDATE.equals(status)) {
			// 正在消费中，稍后再投
			return Action.ReconsumeLater;
		}
		// The flag expires after EXPIRE_SECONDS, so if the process stops mid-run a later
		// redelivery is not held off indefinitely.
		cacheService.put(key, MqConstants.CONSUMER_STATUS_UPDATE, EXPIRE_SECONDS);
		String[] infos = LogUtils.printMQConsumerStartLog(message, mqc);
		try {
			Object body = SerializeUtils.deserialize(message.getBody());
			// The body is decoded with Java serialization. A decoding error lands in the same
			// catch block and is recorded as a failure.
			mqc.execute(message.getTag(), body);
		} catch (Exception e) {
			cacheService.put(key, MqConstants.CONSUMER_STATUS_FAILURE, EXPIRE_SECONDS);
			LogUtils.printMQConsumerErrorLog(infos, e);
			return Action.ReconsumeLater;
		}
		// Success is recorded only after execute returns without throwing.
		cacheService.put(key, MqConstants.CONSUMER_STATUS_SUCCESS, EXPIRE_SECONDS);
		LogUtils.printMQConsumerEndLog(infos);
		return Action.CommitMessage;
	}
}
