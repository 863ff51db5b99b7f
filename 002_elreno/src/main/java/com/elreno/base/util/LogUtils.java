/*
 * Writes pipe-separated trace records for intercepted AOP calls, business and atom service calls,
 * timed tasks, and message-queue producers and consumers, each kind with its own info and error
 * logger. A start method fills a String array with a header, a start/end/error flag, a start time,
 * an end-time slot and kind-specific fields, logs it and returns it. The caller hands that same
 * array to the matching end or error method, which overwrites the flag and end time in place and
 * logs it again. Every record is joined by getLogInfoByStrings. MQ records get their trace id from
 * getTraceId rather than from a parameter.
 */
package com.elreno.base.util;

import com.alibaba.dubbo.rpc.RpcContext;
import com.aliyun.openservices.ons.api.Message;
import com.elreno.base.mq.MqCunsumer;
import com.elreno.base.mq.MqProducerPool;
import com.elreno.common.exception.ResourceException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taobao.eagleeye.EagleEye;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {

	/**
	 * Logger names come from these classes, so each record kind and its error variant has its own
	 * logger name that logging configuration can route separately.
	 */
	private static final Logger atomLog = LoggerFactory.getLogger(AtomServiceAopLogger.class);
	private static final Logger atomErrorLog = LoggerFactory.getLogger(AtomServiceAopErrorLogger.class);

	private static final Logger busilog = LoggerFactory.getLogger(BusiLogger.class);
	private static final Logger busiErrorLog = LoggerFactory.getLogger(BusiErrorLogger.class);

	private static final Logger aoplog = LoggerFactory.getLogger(AOPLogger.class);
	private static final Logger aopErrorLog = LoggerFactory.getLogger(AOPErrorLogger.class);

	private static final Logger mqlog = LoggerFactory.getLogger(MQLogger.class);
	private static final Logger mqErrorLog = LoggerFactory.getLogger(MQErrorLogger.class);
	
	private static final Logger timedLog = LoggerFactory.getLogger(TimedTaskAopLogger.class);
	private static final Logger timedErrorLog = LoggerFactory.getLogger(TimedTaskAopErrorLogger.class);

	// 分割符
	private static final String SEPARATOR = "|";

	// 类包名分割符
	private static final String CLASS_METHOD_SEPARATOR = ".";

	// 开始标识
	private static final String START_IDENTIFICATION = "1";

	// 结束标识
	private static final String END_IDENTIFICATION = "2";

	// 错误标识
	private static final String ERROR_IDENTIFICATION = "0";

	// 生产者标识
	private static final String MQPRODUCER = "1";

	// 消费者标识
	private static final String MQCONSUMER = "2";

	/**
	 * Shared by all threads; Jackson's ObjectMapper may be used concurrently for
	 * writeValueAsString once it is configured, and this one is never reconfigured.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	// key=订阅者的消息处理类, value 0 = 订阅者消费执行体类实现类， 1 = 订阅的组名
	private static final Map<Object, String[]> classNameMap = new ConcurrentHashMap<>();

	// 消费者消费方法名
	private static final String CONSUMER_METHOD_NAME = "execute";

	/**
	 * Start methods return null for a method with this name, and the end and error methods return
	 * early on null, so a skipped call leaves no records at all.
	 */
	private static final String EXCLUDE_METHODS = "subscribe";

	/**
	 * Filled once when the class loads; printMQConsumerStartLog looks up consumer group names
	 * here, keyed by consumer id.
	 */
	private static final Properties props = new Properties();

	/**
	 * Prefix used when Jackson cannot serialize a value; the value's toString() follows it
	 * instead.
	 */
	public static final String JSON_TRANS_ERROR = "请求报文转json出错，改用toString方法";

	static {
		
		// If this throws an IOException, the ResourceException makes class initialization fail, so
		// every later use of LogUtils fails as well.
		try (InputStream ins = XmlManageDom4jUtils.class.getClassLoader()
				.getResourceAsStream("env.properties")) {
			props.load(ins);
		} catch (IOException e) {
			throw new ResourceException("8888", "加载全局配置文件失败");
		}
		
	}
	
	private LogUtils() {
		// Throwing here blocks instantiation even through reflection.
		throw new UnsupportedOperationException("不能实例化");
	}

	/**
	 * 打印aop开始日志
	 * 
	 * @param pjp
	 * @param traceId
	 *            请求跟踪ID
	 */
	public static final String[] printAopStartLog(ProceedingJoinPoint pjp, String traceId) {

		Long nowTime = System.currentTimeMillis();

		// Sixteen slots, although only indexes 0 to 7 are written at start and index 6 on error;
		// the unset slots turn into empty fields when the record is joined.
		String[] infos = new String[16];

		String className = pjp.getTarget().getClass().getName();

		String methodString = pjp.getSignature().getName();

		// The check runs before anything is built, so an excluded method costs no serialization.
		if (EXCLUDE_METHODS.equals(methodString)) {
			// 排除订阅方法日志打印
			return null;
		}

		// 1.0 traceId+类包名路径+类名
		StringBuilder commonHead = new StringBuilder(traceId + SEPARATOR);

		commonHead.append(className);

		commonHead.append(CLASS_METHOD_SEPARATOR);

		commonHead.append(methodString);

		// Header field, for example "abc|com.x.Svc.query" for trace id "abc" and method query on
		// com.x.Svc.
		infos[0] = commonHead.toString();

		// 2.0 开始结束标志|开始时间
		infos[1] = START_IDENTIFICATION;

		// Index 2 keeps the start time for the whole call; index 3 is left empty here and receives
		// the end or error time later.
		infos[2] = nowTime.toString();

		infos[3] = "";

		// 3.0 参数
		Object[] params = pjp.getArgs();

		if (params != null && params.length > 0) {
			infos[4] = "";	
			commonHead.append(SEPARATOR);
			try {
				// Only the first argument is logged; any further arguments are ignored.
				infos[5] = mapper.writeValueAsString(params[0]);
			} catch (JsonProcessingException e) {
				// Removes only CRLF pairs, so the record stays on one log line when toString()
				// contains Windows line breaks.
				infos[5] = (JSON_TRANS_ERROR + params[0]).replace("\r\n", "");
			}
			infos[6] = "";
			infos[7] = "";
		}

		aoplog.info(getLogInfoByStrings(infos));

		return infos;
	}

	/**
	 * 打印aop错误日志
	 * 
	 * @param infos
	 *            开始日志返回的日志信息
	 * @param keyWord
	 *            关键字
	 * @param e
	 *            错误
	 */
	public static void printAopErrorLog(String[] infos, String keyWord, Throwable e) {

		// A null array means the start method skipped this call, so nothing is logged.
		if (infos == null) {
			return;
		}

		Long nowTime = System.currentTimeMillis();

		infos[1] = ERROR_IDENTIFICATION;

		infos[3] = nowTime.toString();

		// The keyword goes into the slot that was left empty at start, and the stack trace goes
		// into index 6.
		infos[4] = keyWord;

		if (null != ThrowableInfoUtils.getThrowableStrRep(e)) {
			infos[6] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");
		}

		aopErrorLog.error(getLogInfoByStrings(infos));

	}

	/**
	 * 打印aop结束日志
	 */
	public static void printAopEndLog(String[] infos) {

		if (infos == null) {
			return;
		}

		Long nowTime = System.currentTimeMillis();

		infos[1] = END_IDENTIFICATION;

		// Only the flag and end time change; the header, start time and argument fields from the
		// start record are logged again unchanged.
		infos[3] = nowTime.toString();

		aoplog.info(getLogInfoByStrings(infos));
	}

	/**
	 * 打印mq生产者开始结束日志
	 * 
	 * @param className
	 *            类名
	 * @param method
	 *            方法名
	 * @param msg
	 *            消息
	 * @param body
	 *            消息内容
	 */
	public static final void printMQProducerLog(String className, String method, Message msg, Object body) {

		Long nowTime = System.currentTimeMillis();

		// 1.0 traceId+msgId+类包名路径+类名
		StringBuilder commonHead = new StringBuilder(getTraceId() + SEPARATOR);

		commonHead.append(msg.getMsgID());

		commonHead.append(SEPARATOR);

		String[] infos = new String[9];

		commonHead.append(className);

		commonHead.append(CLASS_METHOD_SEPARATOR);

		commonHead.append(method);

		commonHead.append(SEPARATOR);

		commonHead.append(MQPRODUCER);

		infos[0] = commonHead.toString();

		// 2.0 开始结束标志|开始时间
		infos[1] = START_IDENTIFICATION;

		infos[2] = nowTime.toString();

		// A producer record is logged only once, so the start and end times are the same instant.
		infos[3] = infos[2];

		// 3.0 groupname|topicName|tag|key|body
		infos[5] = msg.getTopic();

		infos[4] = MqProducerPool.producerIds.get(infos[5]);

		infos[6] = msg.getTag();

		infos[7] = msg.getKey();

		try {
			// The whole body is serialized; if that fails, the toString() fallback with CRLF
			// removed is used instead.
			infos[8] = mapper.writeValueAsString(body);
		} catch (JsonProcessingException e) {
			infos[8] = (JSON_TRANS_ERROR + body).replace("\r\n", "");
		}
		mqlog.info(getLogInfoByStrings(infos));
	}

	/**
	 * 打印mq生产者异常日志
	 * 
	 * @param className
	 *            类名
	 * @param method
	 *            方法名
	 * @param msg
	 *            消息
	 * @param body
	 *            消息内容
	 * @param e
	 *            错误
	 */
	public static void printMQErrorLog(String className, String method, Message msg, Object body, Throwable e) {

		Long nowTime = System.currentTimeMillis();

		// 1.0 traceId+msgId+类包名路径+类名
		StringBuilder commonHead = new StringBuilder(getTraceId() + SEPARATOR);

		commonHead.append(msg.getMsgID());

		commonHead.append(SEPARATOR);

		// One slot more than the producer record, so the stack trace can go at index 9 after the
		// body.
		String[] infos = new String[10];

		commonHead.append(className);

		commonHead.append(CLASS_METHOD_SEPARATOR);

		commonHead.append(method);

		commonHead.append(SEPARATOR);

		// Failed sends are still marked with the producer flag; only the error flag at index 1
		// differs from a normal producer record.
		commonHead.append(MQPRODUCER);

		infos[0] = commonHead.toString();

		// 2.0 开始结束标志|开始时间
		infos[1] = ERROR_IDENTIFICATION;

		infos[2] = nowTime.toString();

		infos[3] = infos[2];

		// 3.0 groupname|topicName|tag|key|body
		infos[5] = msg.getTopic();

		infos[4] = MqProducerPool.producerIds.get(infos[5]);

		infos[6] = msg.getTag();

		infos[7] = msg.getKey();

		try {
			infos[8] = mapper.writeValueAsString(body);
		} catch (JsonProcessingException ex) {
			infos[8] = (JSON_TRANS_ERROR + body).replace("\r\n", "");
		}

		//异常栈
		if (null != ThrowableInfoUtils.getThrowableStrRep(e)) {
			infos[9] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");
		}
		
		mqErrorLog.error(getLogInfoByStrings(infos));
	}

	/**
	 * 打印mq消费方法执行开始
	 * 
	 * @param msg
	 *            消息
	 * @param consumer
	 *            订阅者的消息处理类
	 */
	public static final String[] printMQConsumerStartLog(Message msg, MqCunsumer consumer) {

		Long nowTime = System.currentTimeMillis();

		// 1.0 traceId+msgId+类包名路径+类名
		StringBuilder commonHead = new StringBuilder(getTraceId() + SEPARATOR);

		commonHead.append(msg.getMsgID());

		commonHead.append(SEPARATOR);

		// 2.0 类包名路径+类名|方法名|同步or异步|处理方法名|开始结束标志|开始时间|topicName|groupname|tag|key

		// 最后一位留给错误日志的异常栈
		String[] infos = new String[10];

		// Class names and group names are cached per consumer instance, so a proxy lookup and a
		// property lookup happen only on the first message.
		String[] consumerInfos = classNameMap.get(consumer);

		if (consumerInfos == null) {

			consumerInfos = new String[2];
			String className = null;
			// For a JDK dynamic proxy the generated class name says nothing useful, so the
			// invocation handler's class name is logged instead.
			if (Proxy.isProxyClass(consumer.getClass())) {
				className = Proxy.getInvocationHandler(consumer).getClass().getName();
			} else {
				className = consumer.getClass().getName();
			}

			consumerInfos[0] = className;

			// 获取订阅的组名

			consumerInfos[1] = props.getProperty(consumer.subscribe().getConsumerId());

			// Two threads may both build the entry for a new consumer; the values are identical,
			// so whichever put wins is fine.
			classNameMap.put(consumer, consumerInfos);
		}

		commonHead.append(consumerInfos[0]);

		commonHead.append(CLASS_METHOD_SEPARATOR);

		// 处理方法名
		commonHead.append(CONSUMER_METHOD_NAME);

		commonHead.append(SEPARATOR);

		// 同步或者异步
		commonHead.append(MQCONSUMER);

		infos[0] = commonHead.toString();

		infos[1] = START_IDENTIFICATION;

		infos[2] = nowTime.toString();

		// Empty until printMQConsumerEndLog or printMQConsumerErrorLog sets the end time.
		infos[3] = "";

		// groupname|topicName|tag|key
		infos[4] = consumerInfos[1];

		infos[5] = msg.getTopic();

		infos[6] = msg.getTag();

		infos[7] = msg.getKey();

		mqlog.info(getLogInfoByStrings(infos));

		return infos;

	}

	/**
	 * 打印mq消费方法执行结束
	 * 
	 * @param infos
	 *            开始日志返回的日志信息
	 */
	public static void printMQConsumerEndLog(String[] infos) {

		Long nowTime = System.currentTimeMillis();

		// No null check, so the array must come from printMQConsumerStartLog.
		infos[1] = END_IDENTIFICATION;

		infos[3] = nowTime.toString();

		mqlog.info(getLogInfoByStrings(infos));
	}

	/**
	 * 打印mq消费方法执行错误日志
	 * 
	 * @param infos
	 *            开始日志返回的日志信息
	 * @param e
	 *            错误
	 */
	public static void printMQConsumerErrorLog(String[] infos, Throwable e) {

		Long nowTime = System.currentTimeMillis();

		infos[1] = ERROR_IDENTIFICATION;

		infos[3] = nowTime.toString();

		if (null != ThrowableInfoUtils.getThrowableStrRep(e)) {
			// Writes index 9, so the array must have the length of 10 that printMQConsumerStartLog
			// gives it.
			infos[9] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");
		}

		mqErrorLog.error(getLogInfoByStrings(infos));
	}

	/**
	 * 打印aop开始日志
	 * 
	 * @param pjp
	 * @param traceId
	 *            请求跟踪ID
	 */
	public static final String[] printBusiAopStartLog(ProceedingJoinPoint pjp, String traceId) {

		Long nowTime = System.currentTimeMillis();

		// 1.0 traceId+类包名路径+类名
		StringBuilder commonHead = new StringBuilder(traceId + SEPARATOR);

		String className = pjp.getTarget().getClass().getName();

		String methodString = pjp.getSignature().getName();

		if (EXCLUDE_METHODS.equals(methodString)) {
			// 排除订阅方法日志打印
			return null;
		}

		commonHead.append(className);

		commonHead.append(CLASS_METHOD_SEPARATOR);

		commonHead.append(methodString);

		// Six slots: header, flag, start time, end time, arguments, and index 5 for the stack
		// trace on error.
		String[] infos = new String[6];

		infos[0] = commonHead.toString();

		// 2.0 开始结束标志|开始时间
		infos[1] = START_IDENTIFICATION;

		infos[2] = nowTime.toString();

		infos[3] = "";

		// 3.0 参数
		Object[] params = pjp.getArgs();

		if (params != null && params.length > 0) {
			// 只有一个参数直接取出方便查看，多个参数以数组形式返回
			if (params.length == 1) {

				try {
					infos[4] = mapper.writeValueAsString(params[0]);
				} catch (JsonProcessingException e) {
					infos[4] = (JSON_TRANS_ERROR + params[0]).replace("\r\n", "");
				}
			} else {
				// 存在多个参数的变成字符数组
				StringBuilder paramsStr = new StringBuilder();

				paramsStr.append("[");

				for (Object obj : params) {

					String objStr = null;

					// A null argument leaves objStr null, and StringBuilder.append then writes the
					// text null, so the arguments "x", null and 3 become ["x",null,3].
					if (obj != null) {
						try {
							objStr = mapper.writeValueAsString(obj);
						} catch (JsonProcessingException e) {
							objStr = (JSON_TRANS_ERROR + obj).replace("\r\n", "");
						}
					}
					paramsStr.append(objStr);

					paramsStr.append(",");
				}

				// Removes the trailing comma; at least two arguments were appended, so a comma is
				// always there.
				paramsStr.setLength(paramsStr.length() - 1);

				paramsStr.append("]");

				infos[4] = paramsStr.toString();
			}
		}

		busilog.info(getLogInfoByStrings(infos));

		return infos;
	}

	/**
	 * 打印aop错误日志
	 * 
	 * @param infos
	 *            开始日志返回的日志信息
	 * @param e
	 *            错误
	 */
	public static void printBusiAopErrorLog(String[] infos, Throwable e) {

		if (infos == null) {
			return;
		}

		Long nowTime = System.currentTimeMillis();

		infos[1] = ERROR_IDENTIFICATION;

		infos[3] = nowTime.toString();

		if (null != ThrowableInfoUtils.getThrowableStrRep(e)) {
			// Index 5 is the last slot of the six-element array built by the start method.
			infos[5] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");
		}

		busiErrorLog.error(getLogInfoByStrings(infos));

	}

	/**
	 * 打印aop结束日志
	 */
	public static void printBusiAopEndLog(String[] infos) {

		if (infos == null) {
			return;
		}

		Long nowTime = System.currentTimeMillis();

		infos[1] = END_IDENTIFICATION;

		infos[3] = nowTime.toString();

		busilog.info(getLogInfoByStrings(infos));

	}

	/**
	 * 打印atomService方法开始日志
	 * 
	 * @param pjp
	 * @param traceId
	 *            请求跟踪ID
	 */
	public static final String[] printAtomServiceAopStartLog(ProceedingJoinPoint pjp, String traceId) {

		Long nowTime = System.currentTimeMillis();

		// 1.0 traceId+类包名路径+类名
		StringBuilder commonHead = new StringBuilder(traceId + SEPARATOR);

		String className = pjp.getTarget().getClass().getName();

		String methodString = pjp.getSignature().getName();

		if (EXCLUDE_METHODS.equals(methodString)) {
			// 排除订阅方法日志打印
			return null;
		}

		commonHead.append(className);

		commonHead.append(CLASS_METHOD_SEPARATOR);

		commonHead.append(methodString);

		String[] infos = new String[6];

		infos[0] = commonHead.toString();

		// 2.0 开始结束标志|开始时间
		infos[1] = START_IDENTIFICATION;

		infos[2] = nowTime.toString();

		infos[3] = "";

		// 3.0 参数
		Object[] params = pjp.getArgs();

		// Serialized in the same way as printBusiAopStartLog; only the logger differs.
		if (params != null && params.length > 0) {
			// 只有一个参数直接取出方便查看，多个参数以数组形式返回
			if (params.length == 1) {

				try {
					infos[4] = mapper.writeValueAsString(params[0]);
				} catch (JsonProcessingException e) {
					infos[4] = (JSON_TRANS_ERROR + params[0]).replace("\r\n", "");
				}
			} else {
				// 存在多个参数的变成字符数组
				StringBuilder paramsStr = new StringBuilder();

				paramsStr.append("[");

				for (Object obj : params) {

					String objStr = null;

					if (obj != null) {
						try {
							objStr = mapper.writeValueAsString(obj);
						} catch (JsonProcessingException e) {
							objStr = (JSON_TRANS_ERROR + obj).replace("\r\n", "");
						}
					}
					paramsStr.append(objStr);

					paramsStr.append(",");
				}

				paramsStr.setLength(paramsStr.length() - 1);

				paramsStr.append("]");

				infos[4] = paramsStr.toString();
			}
		}

		atomLog.info(getLogInfoByStrings(infos));
		
		return infos;
	}

	/**
	 * 打印atomService结束日志
	 */
	public static void printAtomServiceAopEndLog(String[] infos) {

		if (infos == null) {
			return;
		}

		Long nowTime = System.currentTimeMillis();

		infos[1] = END_IDENTIFICATION;

		infos[3] = nowTime.toString();

		atomLog.info(getLogInfoByStrings(infos));

	}

	/**
	 * 打印aop错误日志
	 * 
	 * @param infos
	 *            开始日志返回的日志信息
	 * @param e
	 *            错误
	 */
	public static void printAtomAopErrorLog(String[] infos, Throwable e) {

		if (infos == null) {
			return;
		}

		Long nowTime = System.currentTimeMillis();

		infos[1] = ERROR_IDENTIFICATION;

		infos[3] = nowTime.toString();

		if (null != ThrowableInfoUtils.getThrowableStrRep(e)) {
			infos[5] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");
		}

		atomErrorLog.error(getLogInfoByStrings(infos));

	}

	/**
	 * 根据字符串集合转变成字符串
	 * 
	 * @param infos
	 * @return 以分割符连接的日志字符串
	 */
	private static final String getLogInfoByStrings(String[] infos) {

		StringBuilder stb = new StringBuilder();

		// Null or whitespace-only entries become empty fields, so the field positions stay fixed.
		for (String info : infos) {

			if (StringUtils.isBlank(info)) {
				info = "";
			}

			stb.append(info + SEPARATOR);
		}

		// Drops the final separator: {"h","1","100",null} becomes "h|1|100||" and then "h|1|100|".
		if (stb.length() > 1) {
			stb.setLength(stb.length() - 1);
		}

		return stb.toString();
	}

	/**
	 * 获取traceId
	 * 
	 * @return traceId
	 */
	private static final String getTraceId() {
		String traceId = "";

		// A traceId attachment passed with the Dubbo call takes priority; otherwise the EagleEye
		// trace id of the current thread is used.
		Map<String, String> hiddenParm = RpcContext.getContext().getAttachments();

		if (hiddenParm.containsKey("traceId")) {
			traceId = hiddenParm.get("traceId");
		} else {
			traceId = EagleEye.getTraceId();
		}
		return traceId;
	}
	
	/**
	 * 打印aop开始日志 ( 定时任务使用 )
	 * 
	 * @param pjp
	 * @param traceId
	 *            请求跟踪ID
	 */
	public static final String[] printTimedTaskAopStartLog(ProceedingJoinPoint pjp, String traceId) {

		Long nowTime = System.currentTimeMillis();

		// 1.0 traceId+类包名路径+类名
		StringBuilder commonHead = new StringBuilder(traceId + SEPARATOR);

		String className = pjp.getTarget().getClass().getName();

		String methodString = pjp.getSignature().getName();

		if (EXCLUDE_METHODS.equals(methodString)) {
			// 排除订阅方法日志打印
			return null;
		}

		commonHead.append(className);

		commonHead.append(CLASS_METHOD_SEPARATOR);

		commonHead.append(methodString);

		String[] infos = new String[6];

		infos[0] = commonHead.toString();

		// 2.0 开始结束标志|开始时间
		infos[1] = START_IDENTIFICATION;

		infos[2] = nowTime.toString();

		// Timed tasks log no arguments, so index 4 stays empty and index 5 is kept for the stack
		// trace.
		infos[3] = "";

		timedLog.info(getLogInfoByStrings(infos));

		return infos;
	}

	public static void printTimedTaskAopEndLog(String[] infos) {

		if (infos == null) {
			return;
		}

		Long nowTime = System.currentTimeMillis();

		// Sets the end flag and end time in place on the array from printTimedTaskAopStartLog.
		infos[1] = END_IDENTIFICATION;

		infos[3] = nowTime.toString();

		timedLog.info(getLogInfoByStrings(infos));

	}

	public static void printTimedTaskAopErrorLog(String[] infos, Throwable e) {

		if (infos == null) {
			return;
		}

		Long nowTime = System.currentTimeMillis();

		infos[1] = ERROR_IDENTIFICATION;

		infos[3] = nowTime.toString();

		if (null != ThrowableInfoUtils.getThrowableStrRep(e)) {
			// The stack trace goes into index 5 of the six-element timed-task array.
			infos[5] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");
		}

		timedErrorLog.error(getLogInfoByStrings(infos));

	}

}
