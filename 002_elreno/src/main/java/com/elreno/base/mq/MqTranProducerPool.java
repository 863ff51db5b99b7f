/*
 * Same scheme as MqProducerPool, but for transaction producers. init scans "_PID" keys, derives
 * the matching "TOPIC" key and stores a started TransactionProducer under the resolved topic. In
 * native mode it is a NativeTransOnsProductor and the pid is not read at all. In remote mode an
 * ONS transaction producer is built from the shared configRemoteMq settings and the injected
 * LocalTransactionChecker. Because that checker is handed over at creation,
 * setLocalTransactionChecker, setPropertyConfigurer and setCacheService must all run before init.
 */
package com.elreno.base.mq;

import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.elreno.common.cache.service.CacheService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: mq事务生产者池，管理所有类型的mq事务生产者
 */
public class MqTranProducerPool {

    private static final Logger log = LoggerFactory.getLogger(MqTranProducerPool.class);
	private Map<String,TransactionProducer> producers = new HashMap<String,TransactionProducer>();
	private LocalTransactionChecker localTransactionChecker;
    private Properties propertyConfigurer;
    private boolean nativeOns = false;
    
    private CacheService cacheService;
    
    /**
     * Per-topic remote settings kept so getSynTransactionProducer can build a producer for a topic
     * that init configured.
     */
    private Map<String, Properties> producerProperties = new HashMap<String, Properties>();
	
	public void setLocalTransactionChecker(LocalTransactionChecker localTransactionChecker) {
		this.localTransactionChecker = localTransactionChecker;
	}

    public void setPropertyConfigurer(Properties propertyConfigurer) {
        this.propertyConfigurer = propertyConfigurer;
    }

    public Properties getPropertyConfigurer() {
        return this.propertyConfigurer;
    }
    
    public boolean isNativeOns() {
        return nativeOns;
    }

    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    public void init() {

        String accessKey = propertyConfigurer.getProperty("ons.AccessKey");
        String secretKey = propertyConfigurer.getProperty("ons.SecretKey");
        String namesrvAddr = propertyConfigurer.getProperty("mq.NAMESRV_ADDR");
        String oNSAddr = propertyConfigurer.getProperty("mq.ONSAddr");
        // No default is given, but parseBoolean(null) returns false, so a missing property means
        // remote mode.
        nativeOns = Boolean.parseBoolean(propertyConfigurer.getProperty("ons.native"));

        for(Object o : propertyConfigurer.keySet()) {
            String key = String.valueOf(o);
            if(key.contains("_PID")) {
                // Same derivation as the plain pool: "PAY_PID" → "PAY_" + "TOPIC" = "PAY_TOPIC".
                String topicKey = key.substring(0, key.length() - 3) + "TOPIC";
                String topic = propertyConfigurer.getProperty(topicKey);
                topic = removeTrim(topic, "TOPIC配置错误，请参照其他消息配置！{PID:{},TOPIC:{}}", key, topicKey);
                TransactionProducer producer = null;
                if(nativeOns) {
                    producer = new NativeTransOnsProductor(cacheService);
                    producer.start();
                }else {
                    String pid = propertyConfigurer.getProperty(key);
                    pid = removeTrim(pid, "PID未找到，请参照其他消息配置！{PID:{},TOPIC:{}}", key, topicKey);
                    Properties properties = MqProducerPool.configRemoteMq(pid, accessKey, secretKey, namesrvAddr, oNSAddr);
                    producer = ONSFactory.createTransactionProducer(properties, localTransactionChecker);
                    producer.start();
                    producerProperties.put(topic, properties);
                }
                producers.put(topic, producer);
            }
        }
    }
    
    /**
     * Returns the trimmed value. A blank value is logged with the PID and TOPIC keys filled into
     * the format's placeholders and returned unchanged, so the caller still uses it.
     */
    private static String removeTrim(String strTrim, String format, String key, String topicKey) {
        if(StringUtils.isNotBlank(strTrim)) {
            strTrim = strTrim.trim();
        }else {
            log.error(format, key, topicKey);
        }
        return strTrim;
    }
	
	public TransactionProducer getTransactionProducer(String topic){
		return producers.get(topic);
	}

    /**
     * Synchronized so two callers cannot create two producers for the same topic. The factory
     * throws IllegalArgumentException in remote mode when no settings were stored for the topic.
     */
    public synchronized TransactionProducer getSynTransactionProducer(String topic){
		return producers.computeIfAbsent(topic, k -> {
            Properties properties = producerProperties.get(topic);
            if (properties == null && !nativeOns) {
                throw new IllegalArgumentException("该topic未配置事务生产者：" + topic);
            }
            TransactionProducer tp = nativeOns ? new NativeTransOnsProductor(cacheService)
                    : ONSFactory.createTransactionProducer(properties, localTransactionChecker);
            tp.start();
            return tp;
        });
	}

}
