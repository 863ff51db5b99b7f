/*
 * Runs MinioUtil's upload, download and delete calls against an S3Proxy process on a free loopback
 * port. startS3Proxy writes the proxy's properties beside the jar named by the test.s3proxy.jar
 * system property and starts the proxy. It waits until the port accepts connections, then sets the
 * shared CFG endpoint and creates the "files" bucket. Both tests need that order, because CFG has
 * no endpoint before it. The tests check that content survives a round trip and that a missing
 * object or a missing bucket comes back as ResourceException.
 */
package com.elreno.base.file;

import static org.junit.jupiter.api.Assertions.*;

import com.elreno.base.file.minio.MinioConfig;
import com.elreno.base.file.minio.MinioUtil;
import com.elreno.common.exception.ResourceException;
import io.minio.MakeBucketArgs;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import org.junit.jupiter.api.*;

/** MinioUtil against S3Proxy (transient store, no authorization) run in a JVM of its own on 127.0.0.1. */
class MinioUtilTest {

    static Process s3proxy;
    /**
     * Shared by both tests; its endpoint is filled in only once the proxy's port is known.
     */
    static final MinioConfig CFG = config("files");

    /**
     * The key pair matches the jclouds identity and credential written for the proxy; the caller
     * sets the endpoint.
     */
    static MinioConfig config(String bucket) {
        MinioConfig c = new MinioConfig();
        c.setAccessKeyId("id");
        c.setAccessKeySecret("secret");
        c.setBucketName(bucket);
        return c;
    }

    static String read(File f) throws IOException {
        // Decoded as UTF-8 explicitly so the Chinese text compares equal whatever the platform
        // default charset is.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @BeforeAll
    static void startS3Proxy() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed again so the proxy
        // can bind that port itself.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        File jar = new File(System.getProperty("test.s3proxy.jar")), props = new File(jar.getParent(), "s3proxy.properties");
        // With no authorization and the transient provider, objects live only in the proxy's
        // memory, so each run starts with an empty store.
        Files.write(props.toPath(), ("s3proxy.endpoint=http://127.0.0.1:" + port + "\ns3proxy.authorization=none\n"
                + "jclouds.provider=transient\njclouds.identity=id\njclouds.credential=secret\n").getBytes());
        // Uses the test's own java binary; stdout and stderr both go to s3proxy.log beside the
        // jar.
        s3proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath(),
                "--properties", props.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(jar.getParent(), "s3proxy.log")).start();
        // Tries a connection every 100 ms; once i passes 600 (602 attempts, about 60 s) or the
        // process has died, the last IOException fails the setup.
        for (int i = 0;; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i > 600 || !s3proxy.isAlive()) throw e;
                Thread.sleep(100);
            }
        }
        CFG.setEndPoint("http://127.0.0.1:" + port);
        // The transient store starts empty, so the bucket must be created before any test;
        // "nothere" is never created.
        MinioUtil.getMinioClient(CFG).makeBucket(MakeBucketArgs.builder().bucket("files").build());
    }

    @AfterAll
    static void stopS3Proxy() {
        s3proxy.destroy();
    }

    @Test
    void uploadDownloadDelete() throws Exception {
        File f = File.createTempFile("report", "");
        Files.write(f.toPath(), "月报 2024".getBytes("UTF-8"));
        MinioUtil.uploadFile(f, CFG, "docs/");
        // The object key is the prefix followed by the local temp file's name.
        String key = "docs/" + f.getName();
        assertEquals("月报 2024", read(MinioUtil.downloadFile(key, CFG)));
        // The delete is given the key with a leading slash, and the failing download after it
        // shows the object stored without one was removed.
        MinioUtil.deleteFile("/" + key, CFG);
        assertThrows(ResourceException.class, () -> MinioUtil.downloadFile(key, CFG));
    }

    @Test
    void streamUploadNewNameAndMissingBucket() throws Exception {
        // a stream that tells only part of its length at first
        MinioUtil.uploadFileByInputStream("a.csv", CFG, new SequenceInputStream(new ByteArrayInputStream("x,".getBytes()),
                new ByteArrayInputStream("y".getBytes())), "in/");
        // The stored extension is kept and the base name replaced, so "in/a.csv" comes back as
        // copy.csv.
        File copy = MinioUtil.downloadFileNewName("copy", "in/a.csv", CFG);
        assertEquals("copy.csv", copy.getName());
        assertEquals("x,y", read(copy));
        // Same credentials and endpoint but a bucket never made: stream upload, file upload and
        // download must each raise ResourceException.
        MinioConfig none = config("nothere");
        none.setEndPoint(CFG.getEndPoint());
        assertThrows(ResourceException.class,
                () -> MinioUtil.uploadFileByInputStream("b.csv", none, new ByteArrayInputStream("z".getBytes()), "in/"));
        File b = File.createTempFile("bill", ".csv");
        assertThrows(ResourceException.class, () -> MinioUtil.uploadFile(b, none, "in/"));
        assertThrows(ResourceException.class, () -> MinioUtil.downloadFile("in/b.csv", none));
    }
}
