/*
 * Demo run. It loads a Spring XML context, calls OrderService once with a valid ID and once with
 * an empty one, and prints each response. It then sends one MQ message and waits up to ten seconds
 * for PrintingConsumer to count down the shared latch. The empty-ID call throws BusinessException
 * inside the service, so print gets a response for it only if something configured in the context
 * turns that exception into one.
 */
package com.elreno.example;

import com.elreno.base.mq.MqCunsumer;
import com.elreno.base.mq.MqProducer;
import com.elreno.common.bo.MqSubScribeSingleBO;
import com.elreno.common.busi.bo.RspBusiBaseBO;
import com.elreno.common.cache.service.CacheExecuterService;
import com.elreno.common.exception.BusinessException;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例：应用加载 example-context.xml，经切面调用一次成功、一次业务异常，并发送一条本地模式MQ消息
 */
public class ExampleMain {

	/**
	 * Starts at one; PrintingConsumer.execute counts it down, so await returns true once the
	 * message is consumed.
	 */
	private static final CountDownLatch RECEIVED = new CountDownLatch(1);

	public static void main(String[] args) throws Exception {
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("example-context.xml")) {
			OrderService orders = ctx.getBean(OrderService.class);
			print("order(A100)", orders.order("A100"));
			print("order(\"\")", orders.order(""));

			MqProducer.sendMsg("ORDER_TOPIC", "created", "order A100 created");
			// Prints false if no message arrives within 10 seconds.
			System.out.println("consumer received: " + RECEIVED.await(10, TimeUnit.SECONDS));
		}
		// NativeMqListener 是常驻线程
		System.exit(0);
	}

	private static void print(String call, RspBusiBaseBO rsp) {
		// Either field prints as "null" if it was not set, as with the plain response from
		// order("A100").
		System.out.println(call + " -> respCode=" + rsp.getRespCode() + ", respDesc=" + rsp.getRespDesc());
	}

	/** 被切面包裹的业务服务 */
	public static class OrderService {
		public RspBusiBaseBO order(String orderId) {
			// An empty ID throws with code "E001"; a null ID throws NullPointerException instead.
			if (orderId.isEmpty()) {
				throw new BusinessException("E001", "订单号为空");
			}
			return new RspBusiBaseBO();
		}
	}

	/** 异常编码 -> 内部编码（应用从库中查） */
	public static class ExceptionCodes implements CacheExecuterService<Map<String, String>> {
		@Override
		public Map<String, String> getParamFromDb(String... keys) {
			return Collections.emptyMap();
		}

		@Override
		public Map<String, String> getInnerParamFromDb(String... keys) {
			// The inner code is "9" plus the first key, e.g. "E001" gives "9E001". Calling it with
			// no keys throws ArrayIndexOutOfBoundsException.
			return Collections.singletonMap("innerCode", "9" + keys[0]);
		}
	}

	/** 打印收到的消息 */
	public static class PrintingConsumer implements MqCunsumer {
		@Override
		public MqSubScribeSingleBO subscribe() {
			MqSubScribeSingleBO bo = new MqSubScribeSingleBO();
			// MqMessageListener puts this ID into its deduplication key prefix.
			bo.setConsumerId("CID_ORDER");
			bo.setTopic("ORDER_TOPIC");
			// Tag "*" subscribes to every tag on ORDER_TOPIC, so the "created" message sent in
			// main is delivered here.
			bo.setTag("*");
			return bo;
		}

		@Override
		public void execute(String tag, Object body) {
			System.out.println("consumer got tag=" + tag + ", body=" + body);
			RECEIVED.countDown();
		}
	}
}
