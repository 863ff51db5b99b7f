/*
 * Exercises FileProcessing's static file operations after it is registered as a Spring bean, once
 * against an OssStubServer and once against an embedded Apache FtpServer, both on loopback ports
 * the system picks. join(nativeOss) chooses the backend through OSS_NATIVE and sets the matching
 * upload path. Later static calls use the configuration of the latest join, so each test calls
 * join first. Helpers create named temp files, read files or streams as UTF-8, and generate a
 * repeatable byte stream for the large multipart upload.
 */
package com.elreno.base.file;

import static org.junit.jupiter.api.Assertions.*;

import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.OSSObject;
import com.elreno.base.file.ftp.FtpConfig;
import com.elreno.base.file.ftp.FtpUtil;
import com.elreno.base.file.oss.OssConfig;
import com.elreno.base.file.oss.OssUtil;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import org.apache.ftpserver.*;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.*;
import org.junit.jupiter.api.*;
import org.springframework.context.support.GenericApplicationContext;
import ossstub.OssStubServer;

/** FileProcessing as a Spring bean on OSS (the stand-in ossstub.OssStubServer) and on FTP (Apache FtpServer), on 127.0.0.1. */
class FileProcessingTest {

    /**
     * C is the system code and T the type. Uploads take (T, C) while downloads and deletes take
     * (C, T), so the argument order changes between methods.
     */
    static final String C = "ORDER", T = "bill";
    static OssStubServer oss;
    static FtpServer ftp;
    static int ftpPort;
    static Path home;
    static String pub, pri;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take a free port; it serves a public and a private bucket.
        oss = new OssStubServer(0, "pub-files", "pri-files");
        pri = oss.endpoint();
        // The public and private access URLs differ only in host name, so each returned link shows
        // which bucket it points to.
        pub = pri.replace("127.0.0.1", "localhost");
        home = Files.createTempDirectory("ftp");
        FtpServerFactory f = new FtpServerFactory();
        ListenerFactory l = new ListenerFactory();
        l.setServerAddress("127.0.0.1");
        // Port 0 again; the real port is read back from the listener after the server starts.
        l.setPort(0);
        f.addListener("default", l.createListener());
        BaseUser u = new BaseUser();
        u.setName("esb");
        u.setPassword("pw");
        u.setHomeDirectory(home.toString());
        // Write permission allows the uploads and deletes made by the FTP tests.
        u.setAuthorities(Collections.singletonList(new WritePermission()));
        f.getUserManager().save(u);
        ftp = f.createServer();
        ftp.start();
        ftpPort = f.getListener("default").getPort();
    }

    @AfterAll
    static void stop() {
        ftp.stop();
        oss.stop();
    }

    /** Declares FileProcessing as an application does: a bean whose prop is set. */
    static void join(boolean nativeOss) {
        // The FTP upload path is absolute from the user's home, while the OSS one is an object-key
        // prefix with no leading slash; FILE_COMMODITY_PATH gives the COMMODITY system a folder of
        // its own.
        String[] kv = {"FILE_HOST", "127.0.0.1", "FILE_USER", "esb", "FILE_PWD", "pw", "FILE_PORT", "" + ftpPort,
            "TIME_OUT", "5000", "FILE_UPLOAD_PATH", nativeOss ? "upload/" : "/upload/", "OSS_ENDPOINT", pri,
            "OSS_ACCESSKEY", "ak", "OSS_ACCESSKEY_SECRET", "sk", "OSS_NATIVE", "" + nativeOss,
            "OSS_BUCKETNAME", "pub-files", "OSS_BUCKETNAME_PRIVATE", "pri-files", "OSS_ACCESS_URL", pub,
            "OSS_ACCESS_URL_PRIVATE", pri, "ESB_FTP_UPLOAD", "/esb/up/", "ESB_FTP_DOWLOAD", "/esb/down/", "FILE_COMMODITY_PATH", "goods/"};
        Properties p = new Properties();
        // Copies the flat key/value array into Properties, two entries at a time.
        for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
        try (GenericApplicationContext ctx = new GenericApplicationContext()) {
            // FileProcessing receives the properties as its prop bean property; the context is
            // refreshed so the bean is created, then closed.
            ctx.registerBean(FileProcessing.class, bd -> bd.getPropertyValues().add("prop", p));
            ctx.refresh();
        }
    }

    static File file(String name, String text) throws IOException {
        // Each file gets a fresh directory so it keeps exactly the given name, which the upload
        // methods store under.
        File f = Files.createTempDirectory("up").resolve(name).toFile();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    static String read(Object o) throws IOException {
        try (InputStream in = o instanceof File ? new FileInputStream((File) o) : (InputStream) o) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies byte by byte until -1, then decodes as UTF-8 so the Chinese contents compare
            // equal.
            for (int b; (b = in.read()) >= 0;) out.write(b);
            return out.toString("UTF-8");
        }
    }

    /** n bytes of a fixed pattern, made as read. */
    static InputStream bytes(long n) {
        // The stream is created twice, once to upload and once to compare, so 30 MB never has to
        // be held in memory.
        return new InputStream() {
            long i;
            public int read() {
                // Each byte depends only on its position, so a new stream of the same length
                // yields the same sequence.
                return i < n ? (int) (i++ * 31 + (i >> 12)) & 0xff : -1;
            }
        };
    }

    @Test
    void ossUploadDownloadDelete() throws Exception {
        join(true);
        // false keeps the original name, and the return value is the name stored on the server.
        assertEquals("contract.pdf", FileProcessing.upLoadFile(file("contract.pdf", "签字"), T, C, false));
        assertEquals("签字", read(FileProcessing.downloadFile("contract.pdf", C, T)));
        FileProcessing.deleteFile("contract.pdf", C, T);
        // After the delete, reading the object fails with OSSException.
        assertThrows(OSSException.class, () -> FileProcessing.getObject(C, T, "contract.pdf"));
    }

    @Test
    void ossNamesUrlsBucketsPresignAndCopy() throws Exception {
        join(true);
        // true makes the upload store the file under a newly generated name instead of "a.txt".
        String name = FileProcessing.upLoadFile(file("a.txt", "one"), T, C, true);
        assertNotEquals("a.txt", name);
        assertEquals("one", read(FileProcessing.getObject(C, T, name)));
        // upLoadFileResponsePath returns the public access URL plus the upload path instead of the
        // bare name.
        assertEquals(pub + "/upload/b.txt", FileProcessing.upLoadFileResponsePath(file("b.txt", "two"), T, C, false));
        assertEquals("two", read(FileProcessing.getObject(C, T, "b.txt")));
        String pubUrl = FileProcessing.uploadFileByInputStream("c.txt", in("three"), T, C, false);
        assertEquals(pub + "/upload/c.txt", pubUrl);
        // a system with a path of its own: the link is where the file is stored
        assertEquals(pub + "/goods/g.txt", FileProcessing.uploadFileByInputStream("g.txt", in("goods"), T, "COMMODITY", false));
        // The COMMODITY system is stored under goods/, and the link above points there.
        assertEquals("goods", read(FileProcessing.getObject("COMMODITY", T, "g.txt")));
        // a new name for a file without extension, and its download
        String bare = FileProcessing.upLoadFile(file("README", "r"), T, C, true);
        // A file without an extension can still be renamed, and it downloads under the returned
        // name.
        assertEquals("r", read(FileProcessing.downloadFile(bare, C, T)));
        // The extra false stores in the private bucket, so the link uses the private URL and the
        // public getObject fails.
        String priUrl = FileProcessing.uploadFileByInputStream("d.txt", in("four"), T, C, false, false);
        assertEquals(pri + "/upload/d.txt", priUrl);
        assertThrows(OSSException.class, () -> FileProcessing.getObject(C, T, "d.txt"));
        String signed = FileProcessing.generatePresignedUrl(priUrl, -30);
        // The signed link addresses the private bucket by path, with the signature in the query
        // string.
        assertTrue(signed.startsWith(pri + "/pri-files/upload/d.txt?"), signed);
        // A link signed with -30 still reads here, while one signed with -120 is refused further
        // down.
        assertEquals("four", read(FileProcessing.getObjectByUrl(signed)));
        // A public link is returned unchanged instead of being signed.
        assertEquals(pubUrl, FileProcessing.generatePresignedUrl(pubUrl, 60));
        String copy = FileProcessing.copyOssFile("pri-files", "upload/d.txt", C, T);
        String copyName = copy.substring(copy.lastIndexOf('/') + 1);
        // The copy lands in the public bucket under upload/ with a new name, and the returned URL
        // ends with that name.
        assertEquals(pub + "/upload/" + copyName, copy);
        assertEquals("four", read(FileProcessing.getObject(C, T, copyName)));
        File mine = FileProcessing.downloadFileNew("mine", copyName, C, T);
        // The local file takes the given base name plus the source's extension, "mine" + ".txt".
        assertEquals("mine.txt", mine.getName());
        assertEquals("four", read(mine));
        File merged = File.createTempFile("merge", ".part");
        FileProcessing.mergeFile(merged, in("ab"));
        FileProcessing.mergeFile(merged, in("cd"));
        // Each mergeFile call appends to the file instead of overwriting it.
        assertEquals("abcd", read(merged));
    }

    @Test
    void ossPartUploadUnderAndOver30Mb() throws Exception {
        join(true);
        // The size argument matches the stream length, and the returned link follows the system's
        // path as with the single upload.
        assertEquals(pub + "/upload/s.bin", FileProcessing.uploadFileOfPartByInputStream("s.bin", in("small"), 5L, T, C, false));
        assertEquals("small", read(FileProcessing.getObject(C, T, "s.bin")));
        assertEquals(pub + "/goods/s.bin", FileProcessing.uploadFileOfPartByInputStream("s.bin", in("mine"), 4L, T, "COMMODITY", false));
        assertEquals("mine", read(FileProcessing.getObject("COMMODITY", T, "s.bin")));
        // One byte over 30 MiB, so the upload takes the multipart path.
        long size = 30 * 1048576 + 1;
        assertEquals(pri + "/upload/big.bin",
                FileProcessing.uploadFileOfPartByInputStream("big.bin", bytes(size), size, T, C, false, false));
        OSSObject o = OssUtil.getOssclient(FileProcessing.getOssConfig()).getObject("pri-files", "upload/big.bin");
        // A multipart ETag ends with "-" and the part count: 30 MiB + 1 byte in 5 MiB parts is 6
        // full parts plus a 1-byte seventh.
        assertTrue(o.getObjectMetadata().getETag().endsWith("-7"), "7 parts of 5 MB");
        try (InputStream got = new BufferedInputStream(o.getObjectContent())) {
            InputStream want = bytes(size);
            // Compares byte by byte against a new stream with the same pattern, then checks that
            // no extra bytes follow.
            for (int b; (b = want.read()) >= 0;) if (got.read() != b) fail("content differs");
            assertEquals(-1, got.read());
        }
    }

    @Test
    void ossRefusesParentPathsAndReportsMissingOrExpired() throws Exception {
        join(true);
        // Names with "..", given with either slash or backslash, are refused with
        // IllegalArgumentException before any request is made.
        for (org.junit.jupiter.api.function.Executable call : Arrays.<org.junit.jupiter.api.function.Executable>asList(
                () -> FileProcessing.downloadFile("../x.txt", C, T),
                () -> FileProcessing.downloadFileNew("n", "a/../../x.txt", C, T),
                () -> FileProcessing.deleteFile("..\\x.txt", C, T),
                () -> FileProcessing.getObject(C, T, "..")))
            assertThrows(IllegalArgumentException.class, call);
        // A missing object surfaces as OSSException from the server, not as null.
        assertThrows(OSSException.class, () -> FileProcessing.downloadFile("none.txt", C, T));
        FileProcessing.uploadFileByInputStream("e.txt", in("e"), T, C, false, false);
        String expired = FileProcessing.generatePresignedUrl(pri + "/upload/e.txt", -120);
        assertThrows(OSSException.class, () -> FileProcessing.getObjectByUrl(expired));
        // Merging into a directory instead of a file fails.
        assertThrows(Exception.class, () -> FileProcessing.mergeFile(home.toFile(), in("x")));
        OssConfig none = new OssConfig(pri, "ak", "sk", "none", pri);
        // A bucket the server does not serve makes the upload fail with OSSException.
        assertThrows(OSSException.class, () -> OssUtil.uploadFile(file("f.txt", "f"), none, "upload/"));
    }

    @Test
    void ftpUploadDownloadDelete() throws Exception {
        join(false);
        // names that are not ASCII keep their own names on the server
        assertEquals("报表.txt", FileProcessing.upLoadFile(file("报表.txt", "报表"), T, C, false));
        // Names that are not ASCII keep their own names on the FTP server, both when stored and
        // when read back.
        assertEquals("账单.txt", FileProcessing.upLoadFile(file("账单.txt", "账单"), T, C, false));
        assertEquals("报表", read(FileProcessing.downloadFile("报表.txt", C, T)));
        assertEquals("s.txt", FileProcessing.uploadFileByInputStream("s.txt", in("stream"), T, C, false));
        assertEquals("stream", read(FileProcessing.downloadFileNew("n", "s.txt", C, T)));
        assertEquals("p.txt", FileProcessing.uploadFileOfPartByInputStream("p.txt", in("part"), 4L, T, C, false));
        assertEquals("part", read(FileProcessing.downloadFile("p.txt", C, T)));
        FileProcessing.deleteFile("账单.txt", C, T);
        assertFalse(Files.exists(home.resolve("upload/账单.txt")));
        // Only the deleted file is gone from the server's home directory; the other upload
        // remains.
        assertTrue(Files.exists(home.resolve("upload/报表.txt")));
    }

    @Test
    void ftpEsbNewNamesAndErrors() throws Exception {
        join(false);
        // Files for the ESB download folder are written straight to disk under the FTP home.
        Files.createDirectories(home.resolve("esb/down"));
        Files.write(home.resolve("esb/down/r1.txt"), "r1".getBytes());
        Files.write(home.resolve("esb/down/r2.csv"), "r2".getBytes());
        // listFiles looks in the ESB download folder and keeps only names with the given suffix,
        // so the .csv file is left out.
        assertEquals(Arrays.asList("r1.txt"), FileProcessing.listFiles(".txt"));
        assertEquals("r1", read(FileProcessing.downLoadFileFromEsb("r1.txt")));
        FileProcessing.upLoadFileToEsb(file("req.txt", "req"));
        // upLoadFileToEsb puts the file, under its own name, in the ESB upload folder.
        assertEquals("req", read(home.resolve("esb/up/req.txt").toFile()));
        String name = FileProcessing.upLoadFile(file("x.txt", "x"), T, C, true);
        assertEquals("x", read(FileProcessing.downloadFile(name, C, T)));
        // A ".." path out of the ESB download folder is refused.
        assertThrows(IllegalArgumentException.class, () -> FileProcessing.downLoadFileFromEsb("../up/req.txt"));
        assertThrows(RuntimeException.class, () -> FileProcessing.downloadFile("none.txt", C, T));
        // Deleting a file that does not exist does not throw on FTP, unlike downloading it just
        // above.
        FileProcessing.deleteFile("none.txt", C, T);
        // A login that the server rejects surfaces as a RuntimeException from listFiles.
        assertThrows(RuntimeException.class,
                () -> FtpUtil.listFiles("/", ".txt", new FtpConfig("127.0.0.1", "esb", "wrong", ftpPort, 5000)));
    }
}
