package com.elreno.support;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * A one-node Redis cluster on 127.0.0.1 for the tests: reuses one that answers on
 * test.redis.cluster.port (default 7000), else starts Debian's redis-server there with all
 * 16384 slots, ended when the JVM exits.
 */
public final class RedisCluster {

    public static final int PORT = Integer.getInteger("test.redis.cluster.port", 7000);

    private static String hostAndPort;

    private RedisCluster() {
    }

    /** "127.0.0.1:port" of a running cluster. */
    public static synchronized String hostAndPort() throws Exception {
        if (hostAndPort == null) {
            if (!answers()) {
                start();
            }
            hostAndPort = "127.0.0.1:" + PORT;
        }
        return hostAndPort;
    }

    private static boolean answers() {
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void start() throws Exception {
        File dir = Files.createTempDirectory("redis-cluster").toFile();
        Process p = new ProcessBuilder("redis-server", "--port", String.valueOf(PORT), "--bind", "127.0.0.1",
                "--cluster-enabled", "yes", "--cluster-announce-ip", "127.0.0.1",
                "--cluster-config-file", new File(dir, "nodes.conf").getPath(), "--dir", dir.getPath(),
                "--save", "", "--appendonly", "no").redirectErrorStream(true)
                .redirectOutput(new File(dir, "redis.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 50 && !answers(); i++) {
            Thread.sleep(100);
        }
        cli("cluster", "addslotsrange", "0", "16383");
        for (int i = 0; i < 100; i++) {
            if (cli("cluster", "info").contains("cluster_state:ok")) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("redis cluster on " + PORT + " did not come up");
    }

    private static String cli(String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = "redis-cli";
        cmd[1] = "-p";
        cmd[2] = String.valueOf(PORT);
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.waitFor(10, TimeUnit.SECONDS);
        return IOUtils.toString(p.getInputStream(), "UTF-8");
    }
}
