/*
 * Reports analytics events through the Sensors Analytics SDK, which writes them via a
 * ConcurrentLoggingConsumer to the given log path. Each tracking call first registers super
 * properties, including the login flag, and then sends its event. Both tracking methods are
 * synchronized, so on one instance the registration and the event it belongs to are not
 * interleaved with another thread's. SDK failures are logged and never reach the caller.
 */
package com.elreno.common.util;

import com.sensorsdata.analytics.javasdk.ISensorsAnalytics;
import com.sensorsdata.analytics.javasdk.SensorsAnalytics;
import com.sensorsdata.analytics.javasdk.bean.EventRecord;
import com.sensorsdata.analytics.javasdk.bean.SuperPropertiesRecord;
import com.sensorsdata.analytics.javasdk.consumer.ConcurrentLoggingConsumer;
import com.sensorsdata.analytics.javasdk.exceptions.InvalidArgumentException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 神策数据SDK接入
 */
public class SenorUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SenorUtil.class);
    final ISensorsAnalytics sa;

    public SenorUtil(String logPath, int size) {
        sa = new SensorsAnalytics(new ConcurrentLoggingConsumer(logPath, size));
    }

    public SenorUtil(String logPath) {
        sa = new SensorsAnalytics(new ConcurrentLoggingConsumer(logPath));
    }

    /**
     * Super properties are added to the events that follow. Each call overwrites all_is_login with
     * the given flag, while is_vip stays false and vip_level stays fixed. Called directly, this
     * method is not synchronized with the tracking methods.
     */
    public void pushPublicPro(boolean isLogin) throws InvalidArgumentException {
        SuperPropertiesRecord superPropertiesRecord = SuperPropertiesRecord.builder()
                .addProperty("app_name", "电子超市")
                .addProperty("is_vip", false)
                .addProperty("vip_level", "普通会员")
                .addProperty("all_is_login", isLogin)
                .build();
        sa.registerSuperProperties(superPropertiesRecord);
    }

    /**
     * @param cookieId   可匿名id
     * @param registerId 用户id
     * @param map        属性
     */
    public synchronized void trackSignUp(String cookieId, String registerId, Map<String, Object> map) {
        //神策的登陆埋点
        try {
            // A sign-up always registers the user as logged in before tracking.
            pushPublicPro(true);
            EventRecord eventRecord = EventRecord.builder()
                    .setDistinctId(registerId)
                    .isLoginId(true)
                    .setEventName("dzcsLoginResult")
                    .addProperties(map).build();
            // The login result event is recorded under registerId as a login id first. trackSignUp
            // then links the anonymous cookieId to that registerId.
            sa.track(eventRecord);
            sa.trackSignUp(registerId, cookieId);
        } catch (Exception ex) {
            LOG.error("[基础组件-神策API]-上报用户登录信息异常｜", ex);
        }

    }

    /**
     * @param distinctId 用户id
     * @param isLogin    是否登陆
     * @param eventName  事件类型
     * @param map        属性
     */
    public synchronized void track(String distinctId, boolean isLogin, String eventName, Map<String, Object> map) {
        try {
            // Exceptions from registering properties, such as InvalidArgumentException, are caught
            // below along with tracking failures.
            pushPublicPro(isLogin);
            EventRecord eventRecord = EventRecord.builder()
                    .setDistinctId(distinctId)
                    .isLoginId(isLogin)
                    .setEventName(eventName)
                    .addProperties(map)
                    .build();
            sa.track(eventRecord);
        } catch (Exception ex) {
            LOG.error("[基础组件-神策API]-上报信息异常｜", ex);
        }

    }
}
