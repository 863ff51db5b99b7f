/*
 * Stand-in for an Aliyun OSS server (no registry serves one), for the tests of OssUtil and
 * FileProcessing. It answers, path-style (/bucket/key, as the OSS SDK addresses an IP endpoint),
 * exactly the calls OssUtil makes: put, get (also through a presigned URL, whose Expires it
 * checks), delete, copy (x-oss-copy-source), multipart initiate / upload part / complete, and
 * bucket info (?bucketInfo, naming this server as the bucket's endpoints). Objects are kept in
 * memory; ETags are MD5s (multipart: MD5 of the parts' MD5s, "-" and the part count) and the
 * x-oss-hash-crc64ecma header lets the SDK check what it sent and got. Signatures are not checked.
 * Runs on the JDK's HttpServer on 127.0.0.1.
 */
package ossstub;

import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.common.utils.CRC64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OssStubServer {

    private static final Pattern PART = Pattern.compile(
            "<PartNumber>(\\d+)</PartNumber>\\s*<ETag>(?:&quot;|\")?([^<&\"]*)(?:&quot;|\")?</ETag>");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final Map<String, Map<String, StoredObject>> buckets = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final AtomicLong requestIds = new AtomicLong();

    /** Starts on 127.0.0.1:port (0: a free port) with the named buckets, empty. */
    public OssStubServer(int port, String... bucketNames) throws IOException {
        for (String name : bucketNames) {
            buckets.put(name, new ConcurrentHashMap<>());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** The endpoint to give the OSS SDK: http://127.0.0.1:port */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod();
            Map<String, StoredObject> objects = buckets.get(bucket);
            String source = ex.getRequestHeaders().getFirst("x-oss-copy-source");
            String expires = query.get("Expires");
            Upload upload = uploads.get(String.valueOf(query.get("uploadId")));
            if (objects == null) {
                error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
            } else if (key.isEmpty() && "GET".equals(method) && query.containsKey("bucketInfo")) {
                String host = "127.0.0.1:" + server.getAddress().getPort();
                xml(ex, 200, "<BucketInfo><Bucket><CreationDate>" + Instant.EPOCH + "</CreationDate><ExtranetEndpoint>"
                        + host + "</ExtranetEndpoint><IntranetEndpoint>" + host + "</IntranetEndpoint><Location>"
                        + "oss-stub</Location><Name>" + bucket + "</Name><AccessControlList><Grant>private</Grant>"
                        + "</AccessControlList></Bucket></BucketInfo>", null);
            } else if (key.isEmpty()) {
                // A bucket-level GET without ?bucketInfo, which lists objects on OSS, gets 501
                // here.
                error(ex, 501, "NotImplemented", "Not served by this stand-in.");
            } else if ("POST".equals(method) && query.containsKey("uploads")) {
                String uploadId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                uploads.put(uploadId, new Upload(bucket, key));
                xml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + esc(key)
                        + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>", null);
            } else if (query.containsKey("uploadId")
                    && (upload == null || !upload.bucket.equals(bucket) || !upload.key.equals(key))) {
                error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
            } else if ("PUT".equals(method) && upload != null) {
                // Parts of any size are accepted; OSS rejects, on completion, parts other than the
                // last that are under 100 KB.
                StoredObject part = new StoredObject(body, BinaryUtil.encodeMD5(body));
                upload.parts.put(Integer.valueOf(query.get("partNumber")), part);
                send(ex, part, new byte[0]);
            } else if ("DELETE".equals(method) && upload != null) {
                uploads.remove(query.get("uploadId"));
                write(ex, 204, new byte[0]);
            } else if ("POST".equals(method) && upload != null) {
                complete(ex, objects, upload, query.get("uploadId"), new String(body, StandardCharsets.UTF_8));
            } else if ("PUT".equals(method) && source == null) {
                StoredObject object = new StoredObject(body, BinaryUtil.encodeMD5(body));
                objects.put(key, object);
                send(ex, object, new byte[0]);
            } else if ("PUT".equals(method)) {
                copy(ex, objects, key, URLDecoder.decode(source, "UTF-8"));
            } else if ("GET".equals(method) && expires != null
                    && Long.parseLong(expires) * 1000 < System.currentTimeMillis()) {
                error(ex, 403, "AccessDenied", "Request has expired.");
            } else if ("GET".equals(method) && objects.containsKey(key)) {
                // The Range header is ignored and the whole object sent with 200, where OSS
                // answers a valid range with 206 and just those bytes.
                send(ex, objects.get(key), objects.get(key).data);
            } else if ("GET".equals(method)) {
                error(ex, 404, "NoSuchKey", "The specified key does not exist.");
            } else if ("DELETE".equals(method)) {
                objects.remove(key);
                write(ex, 204, new byte[0]);
            } else {
                // HEAD, which OSS answers with the object's metadata, falls through to 405 here.
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed.");
            }
        } catch (RuntimeException e) {
            error(ex, 400, "InvalidArgument", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void copy(HttpExchange ex, Map<String, StoredObject> objects, String key, String source)
            throws IOException {
        int slash = source.indexOf('/', 1);
        Map<String, StoredObject> from = slash < 0 ? null : buckets.get(source.substring(1, slash));
        StoredObject object = from == null ? null : from.get(source.substring(slash + 1));
        if (object == null) {
            error(ex, 404, "NoSuchKey", "The specified source key does not exist.");
            return;
        }
        objects.put(key, object);
        xml(ex, 200, "<CopyObjectResult><ETag>\"" + object.etag + "\"</ETag><LastModified>"
                + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "</LastModified></CopyObjectResult>", object);
    }

    private void complete(HttpExchange ex, Map<String, StoredObject> objects, Upload upload, String uploadId,
            String body) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream(), md5s = new ByteArrayOutputStream();
        Matcher m = PART.matcher(body);
        int count = 0, last = 0;
        while (m.find()) {
            int number = Integer.parseInt(m.group(1));
            StoredObject part = upload.parts.get(number);
            if (part == null || !part.etag.equals(m.group(2)) || number <= last) {
                // Parts out of ascending order get InvalidPart here, where OSS reports
                // InvalidPartOrder.
                error(ex, 400, "InvalidPart", "Part " + number + " was not uploaded or is out of order.");
                return;
            }
            data.write(part.data, 0, part.data.length);
            md5s.write(BinaryUtil.calculateMd5(part.data), 0, 16);
            last = number;
            count++;
        }
        if (count == 0) {
            error(ex, 400, "MalformedXML", "No parts to complete.");
            return;
        }
        uploads.remove(uploadId);
        StoredObject object = new StoredObject(data.toByteArray(), BinaryUtil.encodeMD5(md5s.toByteArray()) + "-" + count);
        objects.put(upload.key, object);
        xml(ex, 200, "<CompleteMultipartUploadResult><Location>" + endpoint() + "/" + upload.bucket + "/"
                + esc(upload.key) + "</Location><Bucket>" + upload.bucket + "</Bucket><Key>" + esc(upload.key)
                + "</Key><ETag>\"" + object.etag + "\"</ETag></CompleteMultipartUploadResult>", object);
    }

    private void send(HttpExchange ex, StoredObject object, byte[] data) throws IOException {
        ex.getResponseHeaders().set("ETag", "\"" + object.etag + "\"");
        ex.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(object.crc));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        write(ex, 200, data);
    }

    private void xml(HttpExchange ex, int status, String xml, StoredObject object) throws IOException {
        if (object != null) {
            ex.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(object.crc));
        }
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        write(ex, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private void error(HttpExchange ex, int status, String code, String message) throws IOException {
        String id = String.format("%024X", requestIds.incrementAndGet());
        ex.getResponseHeaders().set("x-oss-request-id", id);
        xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + esc(message) + "</Message><RequestId>" + id
                + "</RequestId><HostId>127.0.0.1</HostId></Error>", null);
    }

    private void write(HttpExchange ex, int status, byte[] bytes) throws IOException {
        if (!ex.getResponseHeaders().containsKey("x-oss-request-id")) {
            ex.getResponseHeaders().set("x-oss-request-id", String.format("%024X", requestIds.incrementAndGet()));
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final class StoredObject {
        final byte[] data;
        final String etag;
        final long crc;

        StoredObject(byte[] data, String etag) {
            this.data = data;
            this.etag = etag;
            CRC64 crc64 = new CRC64();
            crc64.update(data, data.length);
            this.crc = crc64.getValue();
        }
    }

    private static final class Upload {
        final String bucket, key;
        final Map<Integer, StoredObject> parts = new ConcurrentHashMap<>();

        Upload(String bucket, String key) {
            this.bucket = bucket;
            this.key = key;
        }
    }
}
