/*
 * Sends transactional messages through pooled producers and runs the matching local transaction by
 * reflection. sendMsg resolves the topic and serializes the body. It then takes a cached executor
 * for the service object and method name, stores the argument in that executor's thread-local
 * slot, and sends. The client calls execute, which invokes the named method and commits or rolls
 * back depending on whether that method throws. Afterwards the outcome is cached under the message
 * id, where TransactionCheckListenerImpl reads it to answer later checks. The pool and cache
 * service are static, and both must be set through the setters before any send.
 */
package com.elreno.base.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.elreno.base.util.LogUtils;
import com.elreno.base.util.ReflectionUtils;
import com.elreno.base.util.SerializeUtils;
import com.elreno.common.cache.service.CacheService;
import com.elreno.common.exception.BusinessException;
import com.elreno.common.exception.ResourceException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 事务发送消息服务
 * </p>
 */
public class MqTransactionProducer {
	
	private static final Logger LOG = LoggerFactory.getLogger(MqTransactionProducer.class);

	/**
	 * Executors are keyed by the service object's string form joined to the method name. One
	 * executor is shared by every thread that sends for that pair, which is why its argument lives
	 * in a ThreadLocal.
	 */
	private static Map<Object, LocalTransactionExecuter> execters = new ConcurrentHashMap<Object, LocalTransactionExecuter>();
	/**
	 * Reflected methods are stored under the same string key, so a successful lookup happens once
	 * per service and method name.
	 */
	private static Map<String, Method> localMethods = new ConcurrentHashMap<String, Method>();

	private static MqTranProducerPool mqTranProducerPool;
	private static CacheService cacheService;
	
	
	/**
	 * This instance setter writes a static field, so the last instance configured applies to every
	 * caller of the static send methods.
	 */
	public void setMqTranProducerPool(MqTranProducerPool mqTranProducerPool) {
		synchronized(MqTransactionProducer.class){
			MqTransactionProducer.mqTranProducerPool = mqTranProducerPool;
		}
	}

	public void setCacheService(final CacheService cacheService) {
		synchronized(MqTransactionProducer.class){
			MqTransactionProducer.cacheService = cacheService;
		}
	}
	
	/**
	 * <p>发送事务消息</p>
	 * @param mqlocalexecuterservice
	 * @param method
	 * @param arg
	 * @param topic
	 * @param tag
	 * @param body
	 */
	public static void sendMsg(final Object mqlocalexecuterservice, final String method, final Object arg, String topic,
			String tag, final Object body) {
		// The topic argument is a property key. The real topic name is read from the pool's
		// configuration, and that resolved name is also used to pick the producer.
		topic = mqTranProducerPool.getPropertyConfigurer().getProperty(topic);
		Message msg = new Message(topic, tag, SerializeUtils.serialize(body));
		LocalTransactionExecuter localTransactionExecuter = getLocalTranExecuter(mqlocalexecuterservice, method, arg);
		TransactionProducer transactionProducer = mqTranProducerPool.getTransactionProducer(topic);
		// When the pool has no producer for the topic, the pool's synchronous producer is used
		// instead.
		transactionProducer = getSynTransactionProducer(topic, transactionProducer);
		// Clears this thread's BusinessException slot before sending, so a value left by an
		// earlier call on the same thread is not seen during this one.
		BusinessException.MQ_THREAD_EXCEPTION.remove();
		try {
			// The argument reaches the executor twice: through send and through its thread-local
			// slot. execute uses only the slot, so it sees this value only when it runs on this
			// thread.
			SendResult srt = transactionProducer.send(msg, localTransactionExecuter, arg);
			LogUtils.printMQProducerLog(mqlocalexecuterservice.getClass().getName(), method, msg, body);
			LOG.debug("send tran msg msgId={} ,topic={}, tag={}, key={}, body={},  SendResult={}", new Object[] {
					msg.getMsgID() , topic, tag, msg.getKey(), body, srt });
			// Recorded only after send returns without a BusinessException. Other exception types
			// propagate with no status cached.
			putCache(msg, MqConstants.PRODUCT_SEND_STATUS_SUCCESS, MqConstants.MQ_TRAN_CHECK_EXPIRE);//缓存十分钟
		} catch (BusinessException e) {
			LogUtils.printMQErrorLog(mqlocalexecuterservice.getClass().getName(), method, msg, body, e);
			putCache(msg, MqConstants.PRODUCT_SEND_STATUS_FAILURE, MqConstants.MQ_TRAN_CHECK_EXPIRE);
			// This overload wraps the failure in ResourceException, while the keyed overload
			// rethrows a new BusinessException with the same code and text.
			throw new ResourceException(e.getMsgCode(), e.getMsgInfo());
		}
	}

	/**
	 * <p>发送事务消息</p>
	 * @param mqlocalexecuterservice
	 * @param method
	 * @param arg
	 * @param topic
	 * @param tag
	 * @param key
	 * @param body
	 */
	public static void sendMsg(final Object mqlocalexecuterservice, final String method, final Object arg, String topic,
			String tag, String key, final Object body) {
		topic = mqTranProducerPool.getPropertyConfigurer().getProperty(topic);
		Message msg = new Message(topic, tag, key, SerializeUtils.serialize(body));
		LocalTransactionExecuter localTransactionExecuter = getLocalTranExecuter(mqlocalexecuterservice, method, arg);
		TransactionProducer transactionProducer = mqTranProducerPool.getTransactionProducer(topic);
		transactionProducer = getSynTransactionProducer(topic, transactionProducer);
		BusinessException.MQ_THREAD_EXCEPTION.remove();
		try {
			SendResult srt = transactionProducer.send(msg, localTransactionExecuter, arg);
			LogUtils.printMQProducerLog(mqlocalexecuterservice.getClass().getName(), method, msg, body);
			LOG.debug("send tran msg msgId={} ,topic={}, tag={}, key={}, body={},  SendResult={}", new Object[] {
					msg.getMsgID() , topic, tag, msg.getKey(), body, srt });

			putCache(msg, MqConstants.PRODUCT_SEND_STATUS_SUCCESS, MqConstants.MQ_TRAN_CHECK_EXPIRE);//缓存十分钟
		} catch (BusinessException e) {
			putCache(msg, MqConstants.PRODUCT_SEND_STATUS_FAILURE, MqConstants.MQ_TRAN_CHECK_EXPIRE);
			LogUtils.printMQErrorLog(mqlocalexecuterservice.getClass().getName(), method, msg, body, e );
			throw new BusinessException(e.getMsgCode(), e.getMsgInfo());
		}
	}
	/**
	 * Get-then-put is not atomic, so two threads making the first call for a pair may each build
	 * an executor. The map keeps the last one put, and each caller sets its argument on the
	 * instance it holds.
	 */
	private static LocalTransactionExecuter getLocalTranExecuter(final Object mqlocalexecuterservice, final String methodName,
			final Object args) {
		LocalTransactionExecuterImpl localTransactionExecuter = (LocalTransactionExecuterImpl) execters
				.get(mqlocalexecuterservice + methodName);
		if (localTransactionExecuter == null) {
			localTransactionExecuter = new LocalTransactionExecuterImpl(mqlocalexecuterservice, methodName);
			execters.put(mqlocalexecuterservice + methodName, localTransactionExecuter);
		}
		localTransactionExecuter.setArgs(args);
		return localTransactionExecuter;
	}
	/**
	 * <p>发送状态写入缓存</p>
	 * @param msg 消息
	 * @param mqSendStatus 发送状态
	 * @param checkExpireTime 过期时间（秒）
	 */
	private static void putCache(Message msg, Integer mqSendStatus, Integer checkExpireTime) {
		// Skipped in native mode and when the message has no id, since the id is the key the
		// checker looks up.
		if (!mqTranProducerPool.isNativeOns() && msg.getMsgID() != null) {
			cacheService.put(msg.getMsgID(), mqSendStatus, checkExpireTime);
		}
	}

	private static TransactionProducer getSynTransactionProducer(final String topic, TransactionProducer transactionP) {
		if (transactionP == null) {
			transactionP = mqTranProducerPool.getSynTransactionProducer(topic);
		}
		return transactionP;
	}
	
	// ===============================================================================
	/**
	 * <p>定义本地事务的执行器</p>
	 */
	 private static class LocalTransactionExecuterImpl implements LocalTransactionExecuter {
		 
		/**
		 * A per-thread argument, so concurrent senders sharing this executor do not overwrite each
		 * other's value.
		 */
		private ThreadLocal<Object> args = new ThreadLocal<Object>();
		private final Object mqLocalexecuterService;
		private final String methodName;

		public LocalTransactionExecuterImpl(final Object mqLocalexecuterService, final String methodName) {
			this.mqLocalexecuterService = mqLocalexecuterService;
			this.methodName = methodName;
		}
		public void setArgs(final Object args) {
			this.args.set(args);
		}
		public void unload() {
			args.remove();
		}

		@Override
		public TransactionStatus execute(final Message msg, final Object arg) {
			// Any exception yields rollback, including IllegalStateException for a missing method
			// and InvocationTargetException from the business method. A normal return yields
			// commit.
			try {
				
				invokeMethod(mqLocalexecuterService, methodName, args.get());
			} catch (Exception e) {
				LOG.error("msgid:["+msg.getMsgID()+"]本地事务异常，默认回滚并回滚消息", e);
				return TransactionStatus.RollbackTransaction;
			} finally{
				// Clearing the slot after every run stops the thread from carrying this argument
				// into a later send.
				args.remove();
			}
			return TransactionStatus.CommitTransaction;
		}

		/**
		 * 反射调用本地事务方法，方法对象按服务和方法名缓存
		 */
		private static void invokeMethod(final Object mqlocalexecuterservice, final String methodName,
				final Object args) throws InvocationTargetException, IllegalAccessException {
			Method method = localMethods.get(mqlocalexecuterservice + methodName);
			if (method == null) {
				method = ReflectionUtils.getDeclaredMethod(mqlocalexecuterservice, methodName);
				// A null lookup is not cached, so it is repeated on the next call.
				if (method != null) {
					localMethods.put(mqlocalexecuterservice + methodName, method);
				}
			}
			if (method != null) {
				// The argument is typed Object, so it is passed as a single parameter even when it
				// is null or an array. The target method must therefore take exactly one argument.
				method.invoke(mqlocalexecuterservice, args);
			} else {
				throw new IllegalStateException("本地事务方法不存在：" + methodName);
			}

		}

	}

}
