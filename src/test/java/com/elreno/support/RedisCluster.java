/*
 * hostAndPort resolves the cluster once per JVM and caches its address, starting a node only when
 * nothing accepts connections on PORT. node launches redis-server in its own temporary directory
 * and waits for it, cli runs redis-cli and returns its output, and until polls a check every 100
 * ms up to 100 times. replica adds a second node that follows the first and returns a closer that
 * stops and removes it.
 */
package com.elreno.support;

import java.io.File;
import java.net.ServerSocket;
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
        // Only a successful probe or start sets the cache; if start throws, the field stays null
        // and the next call tries again.
        if (hostAndPort == null) {
            if (!answers(PORT)) {
                start();
            }
            hostAndPort = "127.0.0.1:" + PORT;
        }
        return hostAndPort;
    }

    /**
     * Only a TCP accept is checked, not that the process is Redis or a cluster node.
     */
    private static boolean answers(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void start() throws Exception {
        Process p = node(PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        cli(PORT, "cluster", "addslotsrange", "0", "16383");
        // The state turns ok only once every slot is assigned, which addslotsrange 0 16383 just
        // did.
        until(() -> cli(PORT, "cluster", "info").contains("cluster_state:ok"));
    }

    /** A replica of the node on PORT, on a free port and in sync; closing it ends it and the node forgets it. */
    public static AutoCloseable replica() throws Exception {
        hostAndPort();
        int port;
        // Binding port 0 picks a free port, which is released before the replica starts on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process p = node(port);
        String master = cli(PORT, "cluster", "myid").trim(), id = cli(port, "cluster", "myid").trim();
        // a replica is listed once its offset moves: sync at once, then a ping each second
        cli(PORT, "config", "set", "repl-diskless-sync-delay", "0");
        cli(PORT, "config", "set", "repl-ping-replica-period", "1");
        cli(port, "cluster", "meet", "127.0.0.1", String.valueOf(PORT));
        // Retried because replicate answers with an error until the meet has told the new node
        // about the master.
        until(() -> cli(port, "cluster", "replicate", master).startsWith("OK"));
        until(() -> cli(port, "info", "replication").contains("master_link_status:up")
                && cli(PORT, "cluster", "slots").contains("\n" + port + "\n"));
        return () -> {
            p.destroy();
            // Waiting for exit before forget makes sure the node is down when the master drops it.
            p.waitFor();
            cli(PORT, "cluster", "forget", id);
        };
    }

    private interface Check {
        boolean done() throws Exception;
    }

    private static void until(Check check) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (check.done()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("redis cluster on " + PORT + " did not come up");
    }

    private static Process node(int port) throws Exception {
        File dir = Files.createTempDirectory("redis-cluster").toFile();
        // Saving and append-only are switched off so nothing is persisted; stdout and stderr go to
        // redis.log in the temporary directory.
        Process p = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--cluster-enabled", "yes", "--cluster-announce-ip", "127.0.0.1",
                "--cluster-config-file", new File(dir, "nodes.conf").getPath(), "--dir", dir.getPath(),
                "--save", "", "--appendonly", "no").redirectErrorStream(true)
                .redirectOutput(new File(dir, "redis.log")).start();
        until(() -> answers(port));
        return p;
    }

    private static String cli(int port, String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = "redis-cli";
        cmd[1] = "-p";
        cmd[2] = String.valueOf(port);
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Waits at most 10 seconds, then reads whatever output there is; error replies come back
        // as text, not exceptions.
        p.waitFor(10, TimeUnit.SECONDS);
        return IOUtils.toString(p.getInputStream(), "UTF-8");
    }
}
