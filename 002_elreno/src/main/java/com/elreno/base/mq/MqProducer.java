/*
 * Static facade for sending. sendMsg turns the topic property key into the real topic through the
 * pool's Properties and serializes the body into a Message. It then takes the pool's cached
 * producer, falling back to the synchronized getSynProducer, sends the message and logs it. The
 * pool reaches the static field only through the instance setter, so that setter must run before
 * any sendMsg call.
 */
package com.elreno.base.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.elreno.base.util.LogUtils;
import com.elreno.base.util.SerializeUtils;

/**
 * @description: mq生产者工具类
 */
public class MqProducer {

    public static final String MQ_PRODUCER = "MqProducer";
    public static final String SEND_MSG = "sendMsg";
    
    private static MqProducerPool mqProducerPool;

    public void setMqProducerPool(MqProducerPool mqProducerPool) {
        synchronized(MqProducer.class) {
            MqProducer.mqProducerPool = mqProducerPool;
        }
    }

    public static void sendMsg(String topic, String tag, Object body) {
        // The topic parameter is a property key. If the key is not configured, a null topic goes
        // into the Message and the producer lookup.
        topic = mqProducerPool.getPropertyConfigurer().getProperty(topic);
        Message msg = new Message(topic, tag, SerializeUtils.serialize(body));
        Producer producer = mqProducerPool.getProducer(topic);
        if(producer == null) {
            // Taken only when the unsynchronized map read misses, which keeps the common path free
            // of locking.
            producer = mqProducerPool.getSynProducer(topic);
        }
        try {
            producer.send(msg);
        }catch(Exception e) {
            // The failure is logged with the message and body, then rethrown so the caller sees
            // it.
            LogUtils.printMQErrorLog(MQ_PRODUCER, SEND_MSG, msg, body, e);
            throw e;
        }
        LogUtils.printMQProducerLog(MQ_PRODUCER, SEND_MSG, msg, body);
    }

    public static void sendMsg(String topic, String tag, String key, Object body) {
        topic = mqProducerPool.getPropertyConfigurer().getProperty(topic);
        Message msg = new Message(topic, tag, key, SerializeUtils.serialize(body));
        Producer producer = mqProducerPool.getProducer(topic);
        if(producer == null) {
            producer = mqProducerPool.getSynProducer(topic);
        }
        // In this overload a send failure propagates without the error log written by the other
        // overload.
        producer.send(msg);
        LogUtils.printMQProducerLog(MQ_PRODUCER, SEND_MSG, msg, body);
    }

}
