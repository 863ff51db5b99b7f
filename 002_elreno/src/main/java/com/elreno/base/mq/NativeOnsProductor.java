/*
 * Implements the ONS Producer interface without a broker. Each send gives the message a fresh ID
 * and stores its topic, tag, key and body in the cache under "LOCALMQ_" plus that ID. It returns a
 * result built from the ID and topic. Oneway and async sends use the same path. started and closed
 * only record lifecycle calls; send does not check them.
 */
package com.elreno.base.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.elreno.common.bo.MessageInfoBO;
import com.elreno.common.cache.service.CacheService;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * 本地模式生产者：消息存入缓存（LOCALMQ_消息ID），由NativeMqListener消费
 */
public class NativeOnsProductor implements Producer {

	private final CacheService cacheService;

	private volatile boolean started = false;

	private volatile boolean closed = false;

	public NativeOnsProductor(CacheService cacheService) {
		this.cacheService = cacheService;
	}

	static String newMsgId() {
		// A random UUID with its dashes removed and letters upper-cased: 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	@Override
	public SendResult send(Message message) {
		// Overwrites any ID the message already had.
		message.setMsgID(newMsgId());
		return keep(message);
	}

	/** 按消息已有的ID存入缓存，待本地消费 */
	SendResult keep(Message message) {
		// Package-private so the transactional producer can store a message under the ID it
		// assigned before running its local transaction.
		MessageInfoBO msgbo = new MessageInfoBO();
		msgbo.setTopic(message.getTopic());
		msgbo.setTag(message.getTag());
		msgbo.setKey(message.getKey());
		msgbo.setBody(message.getBody());
		cacheService.put("LOCALMQ_" + message.getMsgID(), msgbo);
		return sendResult(message);
	}

	/** 以消息ID和topic作为发送结果 */
	static SendResult sendResult(Message message) {
		SendResult result = new SendResult();
		result.setMessageId(message.getMsgID());
		result.setTopic(message.getTopic());
		return result;
	}

	@Override
	public void sendOneway(Message message) {
		send(message);
	}

	@Override
	public void sendAsync(Message message, SendCallback sendCallback) {
		// The callback runs on the caller's thread before this method returns. An exception from
		// send propagates to the caller instead of reaching the callback.
		sendCallback.onSuccess(send(message));
	}

	@Override
	public void setCallbackExecutor(ExecutorService callbackExecutor) {
		throw new UnsupportedOperationException("本地模式不支持setCallbackExecutor");
	}

	@Override
	public void updateCredential(Properties credentialProperties) {
		throw new UnsupportedOperationException("本地模式不支持updateCredential");
	}

	@Override
	public void start() {
		// start and shutdown each set both flags, so a shut-down producer can be started again;
		// volatile makes the flags visible across threads.
		started = true;
		closed = false;
	}

	@Override
	public void shutdown() {
		started = false;
		closed = true;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}
}
