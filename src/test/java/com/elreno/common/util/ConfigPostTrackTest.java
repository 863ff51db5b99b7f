/*
 * Covers four utilities: posting JSON to a local JDK HTTP server and reading the JSON reply,
 * merging two namespaces of cached property files into one Properties bean, writing tracking
 * events as JSON lines to a log file, and a main method that prints a key pair with an encrypted
 * password.
 */
package com.elreno.common.util;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.druid.filter.config.ConfigTools;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

class ConfigPostTrackTest {

    @TempDir
    File dir;

    @Test
    void doPostForJson() throws Exception {
        // Port 0 binds any free port; the handler answers code 0 and echoes the request body as
        // the 'echo' object.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            byte[] answer = ("{\"code\":0,\"echo\":" + new String(in, StandardCharsets.UTF_8) + "}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(answer);
            }
        });
        srv.start();
        String url = "http://127.0.0.1:" + srv.getAddress().getPort() + "/q";
        JSONObject rsp;
        try {
            // The Chinese name checks that the body is sent and read back as UTF-8.
            rsp = new HttpPostUtil().doPostForJson(url, "{\"name\":\"张三\"}");
        } finally {
            srv.stop(0);
        }
        assertEquals(0, rsp.getIntValue("code"));
        assertEquals("张三", rsp.getJSONObject("echo").getString("name"));

        // The server is stopped by now, so this post cannot connect; the test expects a JSON reply
        // with code 1 and a message instead of an exception.
        rsp = new HttpPostUtil().doPostForJson(url, "{}");
        assertEquals(1, rsp.getIntValue("code"));
        assertNotNull(rsp.getString("message"));
    }

    @Test
    void apolloNamespacesMerged() throws Exception {
        File cache = new File(dir, "testapp/config-cache");
        assertTrue(cache.mkdirs());
        // The cache file names join the app id, 'default' and the namespace; 'shared' appears in
        // both files to show which value wins.
        Files.write(new File(cache, "testapp+default+application.properties").toPath(), "a=app\nshared=app\n".getBytes());
        Files.write(new File(cache, "testapp+default+test.extra.properties").toPath(), "b=extra\nshared=extra\n".getBytes());
        System.setProperty("env", "LOCAL");
        System.setProperty("app.id", "testapp");
        System.setProperty("apollo.cache-dir", dir.getPath());

        try (GenericApplicationContext ctx = new GenericApplicationContext()) {
            ctx.registerBean("baseProps", BasePropertyConfigurer.class, bd -> bd.getPropertyValues().add("namespace", "test.extra"));
            ctx.refresh();
            Properties p = ctx.getBean("baseProps", Properties.class);
            assertEquals("app", p.getProperty("a"));
            assertEquals("extra", p.getProperty("b"));
            // Merged result: a from application, b from the extra namespace, and shared keeps the
            // application value, so three keys in all.
            assertEquals("app", p.getProperty("shared"));
            assertEquals(3, p.size());
        }
    }

    @Test
    void sensorsEventsWrittenToLog() throws Exception {
        File logDir = new File("target/sensors");
        if (logDir.exists()) {
            // Files from an earlier run are removed so the single-file count below holds.
            for (File f : logDir.listFiles()) {
                f.delete();
            }
        }
        assertTrue(logDir.mkdirs() || logDir.isDirectory());
        SenorUtil su = new SenorUtil(logDir.getPath() + "/events", 1);
        su.track("u1", false, "viewGoods", Collections.singletonMap("sku", "S1"));
        su.trackSignUp("c9", "u2", Collections.singletonMap("channel", "app"));
        su.track("u1", false, "bad name!", Collections.emptyMap());

        // All calls are expected in one file of three lines in this order: viewGoods flagged as
        // not logged in, dzcsLoginResult flagged as logged in, and $SignUp linking u2 to the
        // earlier id c9.
        File[] logs = logDir.listFiles();
        assertEquals(1, logs.length);
        String[] lines = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals(3, lines.length);
        JSONObject view = JSONObject.parseObject(lines[0]);
        assertEquals("viewGoods", view.getString("event"));
        assertEquals("u1", view.getString("distinct_id"));
        assertEquals("S1", view.getJSONObject("properties").getString("sku"));
        assertFalse(view.getJSONObject("properties").getBooleanValue("all_is_login"));
        JSONObject login = JSONObject.parseObject(lines[1]);
        assertEquals("dzcsLoginResult", login.getString("event"));
        assertTrue(login.getJSONObject("properties").getBooleanValue("all_is_login"));
        JSONObject signUp = JSONObject.parseObject(lines[2]);
        assertEquals("$SignUp", signUp.getString("event"));
        assertEquals("u2", signUp.getString("distinct_id"));
        assertEquals("c9", signUp.getString("original_id"));
    }

    @Test
    void druidEncryMainPrintsDecryptableCipher() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // stdout is swapped so what main prints can be parsed, and restored in finally even when
        // main throws.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            DruidEncryUtl.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        Properties out = new Properties();
        for (String line : buf.toString("UTF-8").split("\\R")) {
            // Each printed line must hold ':{}' between name and value; a line without it leaves
            // kv with one element and kv[1] throws.
            String[] kv = line.split(":\\{}", 2);
            out.setProperty(kv[0], kv[1]);
        }
        assertNotNull(out.getProperty("privatekey"));
        // Druid's ConfigTools.decrypt takes the public key first, so a match shows the printed
        // public key and cipher belong together.
        assertEquals("PASSWORD_PLACEHOLDER", ConfigTools.decrypt(out.getProperty("publicKey"), out.getProperty("password")));
    }
}
