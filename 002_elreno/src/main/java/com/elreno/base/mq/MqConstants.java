/*
 * Constants shared by the MQ classes: send and consume status codes (both sets use 0 for success
 * and 1 for failure), default charset, message-ID prefix, expiry values and the default consumer
 * thread count. MQ_EXPIRE works out to 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours.
 */
package com.elreno.base.mq;

/**
 * @description: 工具常量类
 */
public final class MqConstants {

    private MqConstants() {
        // Throwing here, and not just making the constructor private, also makes reflective
        // instantiation fail, so the class can only serve as a holder of static values.
        throw new UnsupportedOperationException("MqConstants不能被实例化"); 
    }
    
	/**
	 *  消息生产者：成功
	 */
	public static final Integer PRODUCT_SEND_STATUS_SUCCESS = 0;
	/**
	 *  消息生产者：失败
	 */
	public static final Integer PRODUCT_SEND_STATUS_FAILURE =  1;
	/**
	 * 消息生产者：超时没有返回
	 */
	public static final Integer PRODUCT_SEND_STATUS_TIMETOOLONG = 2;
	
	/**
	 *  消息消费者：成功
	 */
	public static final Integer CONSUMER_STATUS_SUCCESS = 0;
	/**
	 *  消息消费者：失败
	 */
	public static final Integer CONSUMER_STATUS_FAILURE =  1;
	/**
	 * 消息消费者：更新
	 */
	public static final Integer CONSUMER_STATUS_UPDATE = 2;
	
	/**
	 * 默认的字符集
	 */
	public static final String ONS_CHARSET_DEFAULT = "utf-8";
	
	/**
	 * 消息ID前缀
	 */
	public static final String MQ_PREFIX = "MSG_ID";
	
	/**
	 *  KEY值保存时长（毫秒）
	 */
	public static final long MQ_EXPIRE = 2 * 60 * 60 * 1000L;
	
	/**
	 *  事务消息过期时间
	 */
	public static final int MQ_TRAN_EXPIRE = 5;
	
	/**
	 * 事务消息检查过期时间
	 */
	public static final int MQ_TRAN_CHECK_EXPIRE = 600;
	
	/**
	 * 消费者默认线程数5
	 */
	public static final int CONSUME_THREAD_NUMS = 5;
}
