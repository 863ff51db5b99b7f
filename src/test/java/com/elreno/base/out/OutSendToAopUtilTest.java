/*
 * Builds a UNI_BSS message from a head, attached data and a request bean, then reads it back
 * several ways and posts it to an HttpServer on a free loopback port. On the way out, field and
 * class names become upper snake case: orderId becomes ORDER_ID and OrderQryReq becomes
 * ORDER_QRY_REQ. On the way in they become camel case. The head carries the app id, a timestamp
 * and a transaction id, and its token must equal UniBssUtil.getToken over those values and the
 * secret.
 */
package com.elreno.base.out;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.elreno.base.out.bo.UniBssAttached;
import com.elreno.base.out.bo.UniBssHead;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class OutSendToAopUtilTest {

    /**
     * Public with public fields so the JSON conversion can read and fill it; its class name
     * becomes the body's key.
     */
    public static class OrderQryReq {
        public String orderId;
        public int itemCount;
    }

    @Test
    void messageGoesToGatewayAndIsReadBack() throws Exception {
        OrderQryReq body = new OrderQryReq();
        body.orderId = "O-1";
        body.itemCount = 2;
        UniBssAttached att = new UniBssAttached();
        att.setMediaInfo("m");
        String msg = OutSendToAopUtil.toUniBssStringOut(OutSendToAopUtil.getUniBssHead("app1", "s3cret"), att, body);

        assertTrue(msg.contains("\"UNI_BSS_ATTACHED\":{\"MEDIA_INFO\":\"m\"}"), msg);
        // Keys come out in alphabetical order, ITEM_COUNT before ORDER_ID.
        assertTrue(msg.contains("\"UNI_BSS_BODY\":{\"ORDER_QRY_REQ\":{\"ITEM_COUNT\":2,\"ORDER_ID\":\"O-1\"}}"));
        assertEquals("app1", JSONObject.parseObject(msg).getJSONObject("UNI_BSS_HEAD").getString("APP_ID"));

        assertTrue(OutSendToAopUtil.toUniBssStringIn(msg).contains("\"uniBssBody\":{\"orderQryReq\":{"));
        UniBssHead head = OutSendToAopUtil.getUniBssHead(msg);
        assertEquals("app1", head.getAppId());
        assertEquals(1, head.getReserved().size());
        // The token is recomputed from the parsed head's timestamp and transaction id with the
        // same secret.
        assertEquals(UniBssUtil.getToken("app1", head.getTimestamp(), head.getTransId(), "s3cret"), head.getToken());
        OrderQryReq back = OutSendToAopUtil.getJavaBean("orderQryReq", msg, OrderQryReq.class);
        assertEquals("O-1", back.orderId);
        assertEquals(2, back.itemCount);

        // The handler runs on the server's thread; the array hands the received body and content
        // type back to the test.
        String[] got = new String[2];
        HttpServer gw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gw.createContext("/aop", ex -> {
            got[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            got[1] = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] answer = "{\"UNI_BSS_HEAD\":{\"RESP_CODE\":\"00000\"}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(answer);
            }
        });
        gw.start();
        try {
            String url = "http://127.0.0.1:" + gw.getAddress().getPort() + "/aop";
            // The gateway's answer is returned unchanged, and the server received exactly msg,
            // sent as application/json.
            assertEquals("{\"UNI_BSS_HEAD\":{\"RESP_CODE\":\"00000\"}}", OutSendToAopUtil.requestToAOP(url, msg));
            assertEquals(msg, got[0]);
            assertEquals("application/json", got[1]);
        } finally {
            // stop(0) closes the server at once, even if the assertions failed.
            gw.stop(0);
        }
    }
}
