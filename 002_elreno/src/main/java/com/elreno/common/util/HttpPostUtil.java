/*
 * Sends a JSON string as an HTTP POST and returns the response body parsed as a fastjson object. A
 * new client is created for each call and closed in the finally block. Any exception during
 * sending, reading or parsing is logged, and the call returns an object with code 1 and a retry
 * message.
 */
package com.elreno.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPostUtil {
    private static final Logger logger = LoggerFactory.getLogger(HttpPostUtil.class);

    public JSONObject doPostForJson(String url, String jsonParams) {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(url);
        // Connecting, waiting for a pooled connection and reading the socket each time out after
        // 60000 ms. Redirects are followed.
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(60000).setConnectionRequestTimeout(60000).setSocketTimeout(60000).setRedirectsEnabled(true).build();
        httpPost.setConfig(requestConfig);
        httpPost.setHeader("Content-Type", "application/json");
        JSONObject rspJsonObject = new JSONObject();
        try {
            httpPost.setEntity(new StringEntity(jsonParams, ContentType.create("application/json", "utf-8")));
            // Reading the entity back for the log works because a StringEntity is repeatable, so
            // it can still be sent afterwards.
            logger.info("request parameters={}", EntityUtils.toString(httpPost.getEntity()));
            HttpResponse response = httpClient.execute(httpPost);
            // The status code is not inspected; any response body is parsed as JSON.
            String result = EntityUtils.toString(response.getEntity());
            logger.info("response-result:{}", result);
            rspJsonObject = JSONObject.parseObject(result);
        } catch (Exception e) {
            // The fallback keys go into the object created before the try, because the assignment
            // inside the try happens only after a successful parse.
            rspJsonObject.put("code", 1);
            rspJsonObject.put("message", "通讯异常，请稍后重试");
            logger.error("调用http服务异常，url：" + url + ",erorr:" + e.getMessage(), e);
        } finally {
            if (null != httpClient) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    logger.warn("关闭http服务异常，url：" + url + ",erorr:" + e.getMessage(), e);
                }
            }
        }
        return rspJsonObject;
    }

}
