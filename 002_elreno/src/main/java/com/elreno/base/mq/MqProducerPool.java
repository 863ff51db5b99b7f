/*
 * init scans every property key containing "_PID" and builds a started Producer for each one. In
 * native mode it is a NativeOnsProductor on the cache service; otherwise it is an ONS producer
 * configured by configRemoteMq. The producer is stored under the resolved topic value. Remote
 * configurations are kept per topic so that getSynProducer can build a producer later. getProducer
 * is an unlocked lookup, while getSynProducer creates missing entries under the instance lock.
 * init must run after setPropertyConfigurer and setCacheService.
 */
package com.elreno.base.mq;

import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.elreno.common.cache.service.CacheService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: mq生产者池，管理所有类型的mq生产者
 */
public class MqProducerPool {

	private static final Logger log = LoggerFactory.getLogger(MqProducerPool.class);
    private Properties propertyConfigurer;
    /**
     * Keyed by resolved topic value, the same string MqProducer looks up after resolving its key.
     */
    private Map<String, Producer> producers = new HashMap<String, Producer>();
    private boolean nativeOns = false;
    
    private CacheService cacheService;
    
    /**
     * Filled only in remote mode. Without an entry here, getSynProducer refuses to create a remote
     * producer.
     */
    private Map<String, Properties> producerProperties = new HashMap<String, Properties>();
	/**
	 * Static, so every pool instance writes to the same topic → producer-id map.
	 */
	public static final Map<String, String> producerIds = new HashMap<String, String>();

    public void setPropertyConfigurer(Properties propertyConfigurer) {
        this.propertyConfigurer = propertyConfigurer;
    }

    public Properties getPropertyConfigurer() {
        return this.propertyConfigurer;
    }
    
    public boolean isNativeOns() {
        return this.nativeOns;
    }
    
	public void setCacheService(CacheService cacheService) {
		this.cacheService = cacheService;
	}

    public void init() {

        String accessKey = propertyConfigurer.getProperty("ons.AccessKey");
        String secretKey = propertyConfigurer.getProperty("ons.SecretKey");
        String namesrvAddr = propertyConfigurer.getProperty("mq.NAMESRV_ADDR");
        String oNSAddr = propertyConfigurer.getProperty("mq.ONSAddr");
        // The explicit "false" default does the same as parseBoolean(null), which is also false.
        nativeOns = Boolean.parseBoolean(propertyConfigurer.getProperty("ons.native", "false"));

        for(Object o : propertyConfigurer.keySet()) {
            String key = String.valueOf(o);
            if(key.contains("_PID")) {
                // The last three characters are replaced with "TOPIC", e.g. "ORDER_PID" → "ORDER_"
                // + "TOPIC" = "ORDER_TOPIC". Because the test is contains, a key where "_PID" is
                // not at the end still takes this path.
                String topicKey = key.substring(0, key.length() - 3) + "TOPIC";
                String topic = propertyConfigurer.getProperty(topicKey);
                // A blank topic is logged but not skipped: the producer is still stored under that
                // value.
                if(StringUtils.isNotBlank(topic)) {
                    topic = topic.trim();
                }else {
                    log.error("TOPIC配置错位，未找到，请参照其他消息配置！");
                }
                Producer producer = null;
                String pid = propertyConfigurer.getProperty(key);
                if(StringUtils.isNotBlank(pid)) {
                	pid = pid.trim();
                }else {
                	log.error("PID配置错误，未找到，请参照其他消息配置！");
                }
                // Native producers ignore the pid. It is still read above so producerIds can
                // record it.
                if(nativeOns) {
                    producer = new NativeOnsProductor(cacheService);
                    producer.start();
                }else {
                    Properties properties = configRemoteMq(pid, accessKey, secretKey, namesrvAddr, oNSAddr);
                    producer = ONSFactory.createProducer(properties);
                    producer.start();
                    producerProperties.put(topic, properties);
                }
                producerIds.put(topic, pid);
                producers.put(topic, producer);
            }
        }
    }
    
    /**
     * ProducerId is always put, and each optional setting only when non-blank. Properties, being a
     * Hashtable, throws NullPointerException for a null pid.
     */
    public static Properties configRemoteMq(String pid, String accessKey, String secretKey, String namesrvAddr,String oNSAddr) {
        Properties properties = new Properties();
        // 您在控制台创建的 Producer ID
        properties.put(PropertyKeyConst.ProducerId, pid);
        // 阿里云账号 AccessKey,用户身份认证
        if(StringUtils.isNotBlank(accessKey)) {
        	properties.put(PropertyKeyConst.AccessKey, accessKey);
        }
        // 阿里云账号 SecretKey,用户身份认证
        if(StringUtils.isNotBlank(secretKey)) {
        	properties.put(PropertyKeyConst.SecretKey, secretKey);
        }
        if(StringUtils.isNotBlank(namesrvAddr)) {
        	properties.put(PropertyKeyConst.NAMESRV_ADDR, namesrvAddr);
        }
        if(StringUtils.isNotBlank(oNSAddr)) {
        	properties.put(PropertyKeyConst.ONSAddr, oNSAddr);
        }
        return properties;
    }

    public Producer getProducer(String topic) {
        return producers.get(topic);
    }

    public synchronized Producer getSynProducer(String topic) {
        // computeIfAbsent runs the factory only when the topic is missing. In remote mode a topic
        // that init never configured throws IllegalArgumentException and nothing is stored. In
        // native mode any topic gets a fresh producer.
        return producers.computeIfAbsent(topic, k -> {
            Properties properties = producerProperties.get(topic);
            if (properties == null && !nativeOns) {
                throw new IllegalArgumentException("该topic未配置生产者：" + topic);
            }
            Producer tp = nativeOns ? new NativeOnsProductor(cacheService) : ONSFactory.createProducer(properties);
            tp.start();
            return tp;
        });
    }

}
