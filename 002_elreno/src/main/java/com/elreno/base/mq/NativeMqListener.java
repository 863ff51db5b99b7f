/*
 * Polls the cache every 600 ms for pending local messages under keys matching LOCALMQ_* and hands
 * each one to the consumer registered for its topic. A message is claimed by setting its consumer
 * status and writing it back. It is then deleted once its consumer has run, whether or not the
 * consumer threw.
 */
package com.elreno.base.mq;

import com.elreno.base.util.SerializeUtils;
import com.elreno.common.bo.MessageInfoBO;
import com.elreno.common.cache.service.CacheService;
import com.elreno.common.exception.BusinessException;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
     * 本地消息监听处理器
 * </p>
 */
public class NativeMqListener extends Thread {

	private static final Logger log = LoggerFactory.getLogger(NativeMqListener.class);

	/**
	 * Holds a reference to MqCunsumerSubscribe.nativeTopics, taken on first use while this field
	 * is still null.
	 */
	private static Map<String, MqCunsumer> nativeTopics = null;

	private CacheService cacheService;

	public NativeMqListener(CacheService cacheService) {
		this.cacheService = cacheService;
	}

	

	private static void setNativeTopics(Map<String, MqCunsumer> nativeTopics) {
		NativeMqListener.nativeTopics = nativeTopics;
	}


	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				doBusi();
			} catch (Exception e) {
				log.error("本地消费者模式下出现异常了！请检查错误！", e);
			}
			try {
				Thread.sleep(600);
			} catch (InterruptedException e) {
				log.error("线程sleep异常！", e);
				// Restoring the interrupt flag makes the loop condition end the thread.
				Thread.currentThread().interrupt();
			}

		}

	}

	private void doBusi() {
		Set<String> keys = cacheService.getkeys("LOCALMQ_*");
		for (String key : keys) {
			MessageInfoBO msgbo = cacheService.get(key, MessageInfoBO.class);
			// A non-null consumer status means an earlier pass already claimed the entry, so it is
			// skipped.
			if (msgbo != null && msgbo.getConsumerStatus() == null) {
				msgbo.setConsumerStatus(MqConstants.CONSUMER_STATUS_UPDATE);
				cacheService.put(key, msgbo);
				String topic = msgbo.getTopic();

				if (nativeTopics == null) {
					setNativeTopics(MqCunsumerSubscribe.nativeTopics);
				}
				MqCunsumer mqc = nativeTopics.get(topic);
				if (mqc == null) {
					// With no consumer for the topic, the claim is undone so the message can be
					// picked up again on a later pass.
					msgbo.setConsumerStatus(null);
					cacheService.put(key, msgbo);
					continue;
				}else{
					executeMqc(key, mqc, msgbo);
				}

			}
		}

	}

	private void executeMqc(String key, MqCunsumer mqc, MessageInfoBO msgbo) {
		try {
			mqc.execute(msgbo.getTag(), SerializeUtils.deserialize(msgbo.getBody()));
		} catch (BusinessException e) {
			log.error("业务执行失败！消息消费失败！请检查错误", e);
		} catch (Exception e) {
			log.error("系统异常!消息消费失败！请检查错误", e);
		} finally {
			cacheService.delete(key);
		}
	}

}
