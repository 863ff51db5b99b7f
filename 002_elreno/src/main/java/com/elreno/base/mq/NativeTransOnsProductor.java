/*
 * Transactional producer without a broker. It assigns a message ID, runs the caller's local
 * transaction, and stores the message through the wrapped NativeOnsProductor only when the status
 * is commit. Otherwise it throws and nothing is stored. Lifecycle calls are forwarded to the
 * wrapped producer.
 */
package com.elreno.base.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.elreno.common.cache.service.CacheService;
import com.elreno.common.exception.BusinessException;

import java.util.Properties;

/**
 * 本地模式事务生产者：本地事务提交后消息存入缓存，回滚则丢弃
 */
public class NativeTransOnsProductor implements TransactionProducer {

	private final NativeOnsProductor producer;

	public NativeTransOnsProductor(CacheService cacheService) {
		// The wrapped producer uses the same cache, so committed messages are stored under the
		// same LOCALMQ_ keys as plain sends.
		this.producer = new NativeOnsProductor(cacheService);
	}

	@Override
	public SendResult send(Message message, LocalTransactionExecuter executer, Object arg) {
		// The ID is assigned before execute so the local transaction can already see it on the
		// message.
		message.setMsgID(NativeOnsProductor.newMsgId());
		TransactionStatus status = executer.execute(message, arg);
		if (TransactionStatus.CommitTransaction == status) {
			return producer.keep(message);
		}
		// 回滚（本地模式无回查，未知亦按回滚）：消息丢弃，抛出本地事务的业务异常，没有时如ONS客户端抛RuntimeException
		BusinessException e = BusinessException.MQ_THREAD_EXCEPTION.get();
		throw e != null ? e : new RuntimeException("本地事务未提交，消息已丢弃：" + message.getMsgID());
	}

	@Override
	public void updateCredential(Properties credentialProperties) {
		throw new UnsupportedOperationException("本地模式不支持updateCredential");
	}

	@Override
	public void start() {
		producer.start();
	}

	@Override
	public void shutdown() {
		producer.shutdown();
	}

	@Override
	public boolean isStarted() {
		return producer.isStarted();
	}

	@Override
	public boolean isClosed() {
		return producer.isClosed();
	}
}
