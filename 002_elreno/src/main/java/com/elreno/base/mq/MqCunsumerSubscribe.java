/*
 * Spring calls setApplicationContext once the context is built. It gathers every MqCunsumer bean
 * and asks each for its subscription: a consumer-id property key, a topic property key and a tag.
 * Both keys are resolved against the "propertyConfigurer" Properties bean. When ons.native is
 * true, each consumer is only recorded in the static nativeTopics map, and one NativeMqListener
 * thread is started on the cache service. Otherwise an ONS Consumer is created, subscribed with an
 * MqMessageListener and started. Consumers named in INTERFACE_MQ_CONSUMER are skipped when the
 * isIntfaceProject bean asks for exclusion. destroy shuts down every started consumer and
 * interrupts the listener.
 */
package com.elreno.base.mq;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.elreno.common.bo.MqSubScribeSingleBO;
import com.elreno.common.cache.service.CacheService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MqCunsumerSubscribe implements ApplicationContextAware, DisposableBean {
	private final static Logger LOG = LoggerFactory.getLogger(MqCunsumerSubscribe.class);
	/**
	 * Read once when the object is built, so a later change of log level does not affect logPrint.
	 */
	private final boolean isDebugEnabled = LOG.isDebugEnabled();

	/**
	 * Caches reflective lookups for invokeMethod. Keys join the target's toString() with the
	 * method name.
	 */
	private static Map<String, Method> localMethods = new HashMap<String, Method>();

	private CacheService cacheService;

	private Properties props;

	private boolean nativeOns = false;

	/**
	 * Stays null unless exclusion is required, in which case excludeContains never excludes
	 * anything.
	 */
	private Set<String> excludeConsumerSet = null;

	/**
	 * Filled only in native mode. It is keyed by the resolved topic value, not by the property key
	 * the consumer returned.
	 */
	public static Map<String, MqCunsumer> nativeTopics = new HashMap<String, MqCunsumer>();

	/** 已启动的远程消费者与本地消息监听线程，容器关闭时停止 */
	private final List<Consumer> consumers = new ArrayList<>();

	private NativeMqListener nativeMqListener;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {

		// Both beans are fetched by name and must exist, otherwise getBean throws and no consumer
		// starts.
		cacheService = applicationContext.getBean("cacheService", CacheService.class);
		props = applicationContext.getBean("propertyConfigurer", Properties.class);

		// 控制版接口项目不启动某些消费者
		if (applicationContext.containsBean("isIntfaceProject")) {
			ProjectNameUtils pro = applicationContext.getBean("isIntfaceProject",
					ProjectNameUtils.class);
			if (pro.isNeedExcludeMqConsumer()) {
				// The values are not trimmed, so "A, B" excludes "A" and " B". An empty property
				// gives a set holding only "".
				String[] excludeConsumers = props.getProperty("INTERFACE_MQ_CONSUMER", "").split(",");
				excludeConsumerSet = new HashSet<>(excludeConsumers.length);
				for (String excludeConsumer : excludeConsumers) {
					excludeConsumerSet.add(excludeConsumer);
				}
			}
		}

		String accessKey = props.getProperty("ons.AccessKey");
		String secretKey = props.getProperty("ons.SecretKey");
		String namesrvAddr = props.getProperty("mq.NAMESRV_ADDR");
		String oNSAddr = props.getProperty("mq.ONSAddr");
		if (LOG.isDebugEnabled()) {
			LOG.debug("MQ配置namesrvAddr={},oNSAddr={}", namesrvAddr, oNSAddr);
		}
		// A missing property parses as false, which selects remote mode.
		nativeOns = Boolean.parseBoolean(props.getProperty("ons.native"));
		Map<String, MqCunsumer> mqMap = applicationContext.getBeansOfType(MqCunsumer.class);
		for (Entry<String, MqCunsumer> entry : mqMap.entrySet()) {
			// Each consumer is started on its own: a failure, such as a bad thread count, is
			// logged and the loop moves on to the rest.
			try {
				startConsumer(accessKey, secretKey, namesrvAddr, oNSAddr, entry.getValue());
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}

		// The listener starts only after the loop, so every native consumer is already in
		// nativeTopics by then. In remote mode no listener exists, and destroy checks for null.
		if (nativeOns) {
			NativeMqListener mql = new NativeMqListener(cacheService);
			mql.start();
			nativeMqListener = mql;
		}

	}

	@Override
	public void destroy() {
		// Only consumers that reached start() are in this list, so nothing that was never started
		// is shut down.
		for (Consumer consumer : consumers) {
			consumer.shutdown();
		}
		if (nativeMqListener != null) {
			nativeMqListener.interrupt();
		}
	}

	/**
	 * 这里要判断是用远程还是本地
	 */
	private void startConsumer(String accessKey, String secretKey, String namesrvAddr, String oNSAddr, MqCunsumer mqc) {

		if (mqc != null) {
			MqSubScribeSingleBO mqBO = mqc.subscribe();
			// A subscription missing any of its three parts is skipped without a log entry.
			if (mqBO == null || StringUtils.isBlank(mqBO.getConsumerId()) || StringUtils.isBlank(mqBO.getTopic())
					|| StringUtils.isBlank(mqBO.getTag())) {
				return;
			}

			if (excludeContains(mqBO)) {
				return;
			}

			logPrint("注册的ConsumerId={}", mqBO.getConsumerId());
			// getTopic() is a property key, not the topic itself. A blank result is logged, but
			// registration still goes ahead with that value.
			String topic = props.getProperty(mqBO.getTopic());
			if (StringUtils.isNotBlank(topic)) {
				topic = topic.trim();
			} else {
				LOG.error("TOPIC是{}在配置文件未查到！请配置！", mqBO.getTopic());
			}

			if (nativeOns) {
				nativeTopics.put(topic, mqc);
			} else {
				remoteMqStart(accessKey, secretKey, namesrvAddr, oNSAddr, mqc, mqBO, topic);
			}
		}
	}

	/** 远程MQ启动 */
	private void remoteMqStart(String accessKey, String secretKey, String namesrvAddr, String oNSAddr, MqCunsumer mqc,
			MqSubScribeSingleBO mqBO, String topic) {
		Properties properties = new Properties();
		// 您在控制台创建的Group ID
		String consumerId = props.getProperty(mqBO.getConsumerId());
		if (StringUtils.isNotBlank(consumerId)) {
			consumerId = consumerId.trim();
		} else {
			LOG.error("消费者id为{}的消费者配置不正确！请配置！", mqBO.getConsumerId());
		}

		properties.put(PropertyKeyConst.ConsumerId, consumerId);
		// 阿里云账号AccessKey,用户身份认证
		if (StringUtils.isNotBlank(accessKey)) {
			properties.put(PropertyKeyConst.AccessKey, accessKey);
		}
		// 阿里云账号SecretKey,用户身份认证
		if (StringUtils.isNotBlank(secretKey)) {
			properties.put(PropertyKeyConst.SecretKey, secretKey);
		}
		// 设置 TCP 接入域名
		if (StringUtils.isNotBlank(namesrvAddr)) {
			properties.put(PropertyKeyConst.NAMESRV_ADDR, namesrvAddr);
			if (LOG.isDebugEnabled()) {
				LOG.debug(PropertyKeyConst.NAMESRV_ADDR + "  is " + " not "+ " null");
			} 
		}
		if (StringUtils.isNotBlank(oNSAddr)) {
			properties.put(PropertyKeyConst.ONSAddr, oNSAddr);
		}
		// 消息消费线程数
		String consumeThreadNumsStr = props.getProperty(mqBO.getConsumerId() + "_THREAD_NUMS");

		if (StringUtils.isNotBlank(consumeThreadNumsStr)) {
			int consumeThreadNums = Integer.parseInt(consumeThreadNumsStr.trim());
			properties.put(PropertyKeyConst.ConsumeThreadNums, consumeThreadNums);
		} else {
			properties.put(PropertyKeyConst.ConsumeThreadNums, MqConstants.CONSUME_THREAD_NUMS);
		}
		Consumer consumer = ONSFactory.createConsumer(properties);
		// 这里订阅多个TAGS
		consumer.subscribe(topic, mqBO.getTag(), new MqMessageListener(cacheService, mqc, mqBO.getTag()));
		// Consumer 启动以后，生产者发送的消息，才能被接收
		consumer.start();
		// The consumer is recorded only after start() returns, so one that fails to start is never
		// passed to destroy.
		consumers.add(consumer);
	}

	/**
	 * 打印日志
	 */
	private void logPrint(String format, Object obj) {
		if (isDebugEnabled) {
			LOG.debug(format, obj);
		}
	}

	/**
	 * 排除的消费者不启动
	 */
	private boolean excludeContains(MqSubScribeSingleBO mqBO) {
		if (excludeConsumerSet != null) {
			if (excludeConsumerSet.contains(mqBO.getConsumerId())) {
				logPrint("排除的ConsumerId={}", mqBO.getConsumerId());
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	private void invokeMethod(Object service, String methodName, Object args)
			throws InvocationTargetException, IllegalAccessException {
		// On a cache miss it takes the first declared method with a matching name, so among
		// overloads the one picked depends on reflection order. If no method matches, the call
		// does nothing.
		Method method = localMethods.get(service + methodName);
		if (method == null) {
			Class<?> c = service.getClass();
			for (Method m : c.getDeclaredMethods()) {
				if (methodName.equals(m.getName())) {
					localMethods.put(service + methodName, m);
					method = m;
					break;
				}
			}
		}
		if (method != null) {
			method.invoke(service, args);
		}
	}
}
