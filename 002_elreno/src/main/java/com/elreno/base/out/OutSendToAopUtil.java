/*
 * Builds, sends and unpacks a JSON envelope with the sections uniBssHead, uniBssAttached and
 * uniBssBody. Outbound, getUniBssHead(appId, appSecret) builds the head, toUniBssStringOut wraps
 * head, attachment and body and passes them through UniBssUtil.jsonFormat with flag true, and
 * requestToAOP posts the text and returns the raw reply. Inbound, the reply goes through
 * toUniBssStringIn with flag false, and getObjectByString, getUniBssHead(String) and getJavaBean
 * pick out one section and map it to a type. All members are static; the only shared state is the
 * logger and the debug flag.
 */
package com.elreno.base.out;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elreno.base.out.bo.Reserved;
import com.elreno.base.out.bo.UniBssAttached;
import com.elreno.base.out.bo.UniBssHead;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对外发送数据到AOP的工具类
 *
 */
public class OutSendToAopUtil {

    private static final Logger LOG = LoggerFactory.getLogger(OutSendToAopUtil.class);

    /**
     * Read once when the class loads, so changing the log level at runtime does not turn these
     * debug lines on or off.
     */
    private static boolean isDebugEnabled = LOG.isDebugEnabled();

    private static final String APPLICATION_JSON = "application/json";

    private static final String CONTENT_TYPE_TEXT_JSON = "text/json";

    private OutSendToAopUtil() {
        throw new UnsupportedOperationException("OutSendToAopUtil不支持实例化");
    }

    /**
     * 对外发送信息封装uniBss报文
     *
     * @param uniBssHead
     * @param uniBssAttached
     * @param uniBssBody
     * @return
     */
    public static String toUniBssStringOut(UniBssHead uniBssHead, UniBssAttached uniBssAttached, Object uniBssBody) throws JsonProcessingException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("uniBssAttached", uniBssAttached);
        jsonObj.put("uniBssHead", uniBssHead);
        JSONObject uniBssBodyJsonObject = new JSONObject();
        // The body's key comes from its runtime simple class name via toLowerHeadString, so a null
        // body throws NullPointerException here. Renaming the body class also changes the key that
        // getJavaBean must later be asked for.
        String objStr = uniBssBody.getClass().getSimpleName();
        uniBssBodyJsonObject.put(UniBssUtil.toLowerHeadString(objStr), uniBssBody);
        jsonObj.put("uniBssBody", uniBssBodyJsonObject);
        ObjectMapper om = new ObjectMapper();
        // The fastjson object is turned to text and re-read as a Jackson tree so that
        // UniBssUtil.jsonFormat can walk JsonNode values.
        JsonNode node = om.readTree(jsonObj.toString());
        StringBuilder json = new StringBuilder();
        int deep = 0;
        UniBssUtil.jsonFormat(node, json, deep, true);
        if (isDebugEnabled) {
            LOG.debug("OutSendToAopUtil:json-{}", json);
        }
        return json.toString();
    }

    /**
     * 对外发送信息到AOP
     *
     * @param requestUrl
     * @param requestStr
     * @return
     */
    public static String requestToAOP(String requestUrl, String requestStr) throws IOException {
        if (isDebugEnabled) {
            LOG.debug("requestToAOP:requestUrl={},requestStr={}", requestUrl, requestStr);
        }
        HttpPost httpPost = new HttpPost(requestUrl);
        httpPost.addHeader(org.apache.http.HttpHeaders.CONTENT_TYPE, APPLICATION_JSON);
        StringEntity se = new StringEntity(requestStr, StandardCharsets.UTF_8);
        // 发送请求数据
        se.setContentType(CONTENT_TYPE_TEXT_JSON);
        se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, APPLICATION_JSON));
        httpPost.setEntity(se);
        // The client is created per call and closed by try-with-resources, so the reply must be
        // read fully into a string before the block ends.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // No charset is passed, so EntityUtils uses the charset the response declares, or
            // ISO-8859-1 if it declares none.
            String responseStr = EntityUtils.toString(entity);
            if (isDebugEnabled) {
                LOG.debug("OutSendToAopUtil:responseStr-{}", responseStr);
            }
            return responseStr;
        }
    }

    /**
     * 获得UniBssHead信息
     *
     * @param appId
     * @param appSecret
     * @return UniBssHead
     */
    public static UniBssHead getUniBssHead(String appId, String appSecret) {
        if (isDebugEnabled) {
            // Only appId is logged; appSecret is kept out of the log.
            LOG.debug("getUniBssHead:appId-{}", appId);
        }
        UniBssHead uniBssHead = new UniBssHead();
        String transId = UniBssUtil.getTransId();
        String timestamp = UniBssUtil.getTimeStamp();
        // transId and timestamp are generated first because the token is computed from them, and
        // the head must carry exactly those same two values.
        String token = UniBssUtil.getToken(appId, timestamp, transId, appSecret);
        uniBssHead.setAppId(appId);
        uniBssHead.setTimestamp(timestamp);
        uniBssHead.setToken(token);
        uniBssHead.setTransId(transId);
        // The head always carries a one-element reserved list holding a single default-constructed
        // Reserved.
        List<Reserved> reserved = new ArrayList<>();
        Reserved res = new Reserved();
        reserved.add(res);
        uniBssHead.setReserved(reserved);
        if (isDebugEnabled) {
            LOG.debug("OutSendToAopUtil:uniBssHead-{}", uniBssHead);
        }
        return uniBssHead;
    }


    /**
     * transfer String into uniBss String
     *
     * @param aopString
     * @return String
     */
    public static String toUniBssStringIn(String aopString) throws JsonProcessingException {
        if (isDebugEnabled) {
            LOG.debug("toUniBssStringIn:aopString-{}", aopString);
        }
        ObjectMapper om = new ObjectMapper();
        JsonNode node = om.readTree(aopString);
        StringBuilder json = new StringBuilder();
        int deep = 0;
        UniBssUtil.jsonFormat(node, json, deep, false);
        return json.toString();
    }

    /**
     * 根据aopString和objStr，获得uniBss里面的对象Object
     *
     * @param objStr
     * @param aopString
     * @return
     */
    public static Object getObjectByString(String objStr, String aopString) throws JsonProcessingException {
        if (isDebugEnabled) {
            LOG.debug("getObjectByString:objStr-{},aopString-{}", objStr, aopString);
        }
        String uniBssString = toUniBssStringIn(aopString);
        ObjectMapper om = new ObjectMapper();
        // The reformatted text is parsed as a map, and the value under the top-level key objStr is
        // returned, or null if that key is absent.
        return om.readValue(uniBssString, HashMap.class).get(objStr);
    }

    /**
     * 根据参数aopString获得UniBssHead对象
     *
     * @param aopString
     * @return UniBssHead
     * @throws JsonProcessingException
     */
    public static UniBssHead getUniBssHead(String aopString) throws JsonProcessingException {
        if (isDebugEnabled) {
            LOG.debug("getUniBssHead:aopString-{}", aopString);
        }
        Object uniBssHeadObj = getObjectByString("uniBssHead", aopString);
        ObjectMapper om = new ObjectMapper();
        // fastjson serializes the untyped map back to text so that Jackson can bind it onto
        // UniBssHead.
        return om.readValue(JSON.toJSONString(uniBssHeadObj), UniBssHead.class);
    }

    /**
     * get JavaBean from String
     *
     * @param javaBeanName
     * @param aopString
     * @param valueType
     * @param <V>
     * @return V
     */
    public static <V> V getJavaBean(String javaBeanName, String aopString, Class<V> valueType) throws JsonProcessingException {
        if (isDebugEnabled) {
            LOG.debug("getJavaBean:javaBeanName-{},aopString-{},valueType={}", javaBeanName, aopString, valueType);
        }
        // Two lookups follow: first uniBssBody, then the key javaBeanName inside it. For example,
        // ("queryReq", s, QueryReq.class) reads uniBssBody.queryReq from s.
        Object uniBssBody = getObjectByString("uniBssBody", aopString);
        ObjectMapper om = new ObjectMapper();
        Object javaBeanObj = om.readValue(JSON.toJSONString(uniBssBody), HashMap.class).get(javaBeanName);
        return om.readValue(JSON.toJSONString(javaBeanObj), valueType);
    }

}
