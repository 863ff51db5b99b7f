/*
 * Wraps the Aliyun OSS Java SDK in helpers for uploading, downloading, deleting, copying, reading
 * and signing objects in the bucket named by an OssConfig. Every helper first gets one lazily
 * built client shared by the whole process, so the configuration passed on the first call fixes
 * the endpoint and credentials. Large uploads go through uploadFileByPart. It buffers the stream
 * in memory, claims a multipart upload id and runs one PartUploader task per 5 MiB slice on a
 * shared pool of 100 threads. It then polls until every task has ended, and either sorts the
 * collected ETags and completes the upload, or aborts it on timeout, interruption or any failed
 * part.
 */
package com.elreno.base.file.oss;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most helpers are static. uploadFileByPart and its helpers are instance methods, but the state
 * they use lives in static fields, so every instance shares the same pool and client.
 */
public class OssUtil {
    private static final Logger log = LoggerFactory.getLogger(OssUtil.class);
    
    /**
     * A named logger rather than a class-based one, so timing and part-progress messages can be
     * routed apart from the class logger.
     */
    private static final Logger uploadFileLog = LoggerFactory.getLogger("uploadFileLog");

    /**
     * A single client for the whole process, set once by getOssclient and never replaced or shut
     * down in this class.
     */
    private static OSS ossClient;

    /**
     * Shared by every multipart upload in the process; uploadFileByPart refuses new work when all
     * 100 threads are active.
     */
    private static ExecutorService executorService =  Executors.newFixedThreadPool(100);

    /**
     * 5 MiB, that is 5,242,880 bytes, the size of every part except possibly the last.
     */
    public final static long PART_SIZE = 1024 * 1024 * 5;

    /**
     * 
     * 获取ossclient
     * 
     */
    public static synchronized OSS getOssclient(OssConfig ossConfig) {
        // Lazy creation under the class lock. Once the client is built, later calls return it even
        // if they pass a different OssConfig.
        if(ossClient == null) {
            ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
            // Idle pooled connections are closed after 1000 ms.
            conf.setIdleConnectionTime(1000L);
            ossClient = new OSSClientBuilder().build(ossConfig.getEndpoint(),
                ossConfig.getAccessKeyId(), ossConfig.getAccessKeySecret(), conf);
        }
        return ossClient;
    }

    /** 上传单个文件 */

    public static void uploadFile(File file, OssConfig ossConfig, String uploadPath) {
        String fileName = file.getName();
        try {
            OSS ossClient = getOssclient(ossConfig);
            InputStream content = new FileInputStream(file);
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentLength(file.length());
            // The object key is uploadPath and the file name joined with no separator, so
            // uploadPath must end with '/' when a folder is meant; e.g. "img/" plus "a.png" gives
            // "img/a.png".
            ossClient.putObject(ossConfig.getBucketName(),  uploadPath + fileName, content,
                meta);
        } catch(OSSException e) {
            // SDK exceptions are logged and rethrown unchanged; only a missing file is wrapped in
            // a RuntimeException.
            log.error("连接远程oss服务器出错！", e);
            throw e;
        } catch(FileNotFoundException e) {
            log.error("检查文件【" + fileName + "是否存在】", e);
            throw new RuntimeException(e);
        } catch(ClientException e) {
            log.error("连接oss客户端出错！", e);
            throw e;
        }
    }

    public static void uploadFileByInputStream(String fileName, OssConfig ossConfig,
                                               InputStream inputStream, String uploadPath)
                                                                                          throws OSSException,
                                                                                          ClientException {
        OSS ossClient = getOssclient(ossConfig);
        // Unlike uploadFile, this sets no length metadata and does not close the stream, so the
        // caller owns it.
        ossClient.putObject(ossConfig.getBucketName(),  uploadPath + fileName,
            inputStream);
    }

    /** 下载文件 */
    public static File downloadFile(String filePath, OssConfig ossConfig) {
        OSS ossClient = getOssclient(ossConfig);
        // A random UUID keeps concurrent downloads from overwriting each other in the temp
        // directory, and the key's extension is kept; e.g. key "docs/r.pdf" gives a random name
        // ending in ".pdf".
        String fileName = UUID.randomUUID() + extension(filePath);
        String dir = System.getProperty("java.io.tmpdir");
        fileName = dir + File.separator + fileName;
        File dirFile = new File(dir);
        // mkdirs runs only when java.io.tmpdir points to a directory that does not exist yet.
        if(!dirFile.exists()) {
            dirFile.mkdirs();
        }
        dirFile = new File(fileName);
        try {
            GetObjectRequest getObjectRequest = new GetObjectRequest(ossConfig.getBucketName(),  filePath);
            // The SDK writes the object straight into the target file. The caller owns the
            // returned file and must delete it.
            ossClient.getObject(getObjectRequest, dirFile);
         
        } catch(Throwable e) {
            log.error("从oss上下载文件,bucketName：" + ossConfig.getBucketName() + ";osskey："
                      + filePath + ";下载的文件路径:" + fileName, e);
            // Unchecked exceptions pass through as they are; checked exceptions and errors are
            // wrapped, so the method declares no throws clause.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
        return dirFile;
    }

    public static File downloadFileNewName(String Name, String filePath, OssConfig ossConfig) {
        OSS ossClient = getOssclient(ossConfig);
        // Works like downloadFile, but the caller picks the base name, so two calls with the same
        // Name and extension write to the same temp file.
        String fileName = Name + extension(filePath);
        String dir = System.getProperty("java.io.tmpdir");
        fileName = dir + File.separator + fileName;
        File dirFile = new File(dir);
        if(!dirFile.exists()) {
            dirFile.mkdirs();
        }
        dirFile = new File(fileName);
        try {
            GetObjectRequest getObjectRequest = new GetObjectRequest(ossConfig.getBucketName(), filePath);
            ossClient.getObject(getObjectRequest, dirFile);
         
        } catch(Throwable e) {
            log.error("从oss上下载文件,bucketName：" + ossConfig.getBucketName() + ";osskey："
                      + filePath + ";下载的文件路径:" + fileName, e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
        return dirFile;
    }
    
    /** 文件扩展名（含"."），没有扩展名时为空串 */
    public static String extension(String filePath) {
        // Uses the last dot anywhere in the string; e.g. "a/b.tar.gz" gives ".gz", and a key with
        // no dot gives "".
        int dot = filePath.lastIndexOf(".");
        return dot < 0 ? "" : filePath.substring(dot);
    }

    /** 删除文件 */
    public static void deleteFile(String filePath, OssConfig ossConfig) {
        OSS ossClient = getOssclient(ossConfig);
        try {
            // Errors are logged and rethrown. The two exception types separate rejections by the
            // server from network or client failures.
            ossClient.deleteObject(ossConfig.getBucketName(), filePath);
        } catch(OSSException e) {
            log.error("Caught an OSSException, which means your request made it to OSS, "
                      + "but was rejected with an error response for some reason.", e);
            throw e;
        } catch(ClientException e) {
            log.error("Caught an ClientException, which means the client encountered "
                      + "a serious internal problem while trying to communicate with OSS, "
                      + "such as not being able to access the network.", e);
            throw e;
        }
    }

    /** 获取文件内容 */
    public static BufferedInputStream getObject(OssConfig ossConfig, String key) {
        OSS ossClient = getOssclient(ossConfig);
        // The returned stream wraps the live response content, so the caller must close it to
        // release the connection.
        OSSObject object = ossClient.getObject(ossConfig.getBucketName(), key);
        BufferedInputStream in = new BufferedInputStream(object.getObjectContent());
        return in;
    }

    /** 获取文件内容 */
    public static BufferedInputStream getObject(OssConfig ossConfig, URL url) {
        OSS ossClient = getOssclient(ossConfig);
        // Fetches by full URL instead of bucket and key; the null argument means no custom request
        // headers.
        OSSObject object = ossClient.getObject(url, null);
        BufferedInputStream in = new BufferedInputStream(object.getObjectContent());
        return in;
    }

    /** 拷贝文件 */
    public static void copyOssFile(OssConfig ossConfig, String srcBucketName, String srcKey,
                                   String destBucketName, String destKey) {
        OSS ossClient = getOssclient(ossConfig);
        try {
            // Source and destination buckets are given explicitly; only the client comes from
            // ossConfig.
            ossClient.copyObject(srcBucketName, srcKey, destBucketName, destKey);
        } catch(OSSException e) {
            log.error("拷贝文件异常", e);
            throw e;
        } catch(ClientException e) {
            log.error("连接oss客户端出错！", e);
            throw e;
        }
    }

    public static String generatePresignedUrl(OssConfig ossConfig, String url,
                                              long timeOutInSecond) {
        // A null URL, or one outside the configured access URL, is returned unchanged, so callers
        // can pass any stored link.
        if(null == url || !url.startsWith(ossConfig.getAccessUrl())){
            return url;
        }
        
        URL parsedUrl = null;
        try {
            parsedUrl = new URL(url);
        } catch(MalformedURLException e) {
            uploadFileLog.error(e.getMessage(), e);
        }
        // The object key is the URL path without its leading slash; e.g. a path of "/img/a.png"
        // gives the key "img/a.png".
        String key = parsedUrl.getPath().substring(1);
        OSS ossClient = getOssclient(ossConfig);
        // Expiry is now plus the timeout converted to milliseconds; e.g. 3600 gives one hour from
        // now.
        Date expiration = new Date(System.currentTimeMillis() + timeOutInSecond * 1000);

        URL signedUrl = ossClient.generatePresignedUrl(ossConfig.getBucketName(), key,
            expiration);
        // Each call makes one extra bucket-info request. Its result is used to swap the intranet
        // host for the extranet one in the signed link.
        Bucket bucket = ossClient.getBucketInfo(ossConfig.getBucketName()).getBucket();
        return signedUrl.toString().replace(bucket.getIntranetEndpoint(),
            bucket.getExtranetEndpoint());
    }

    /**
     * Starts a multipart upload and returns its id, which every part, the completion and any abort
     * must carry.
     */
    private static String claimUploadId(OSS ossClient, String bucketName, String key) {
        long start = System.currentTimeMillis() ;
        InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucketName, key);
        InitiateMultipartUploadResult result = ossClient.initiateMultipartUpload(request);
        long end = System.currentTimeMillis() ;
        long time = (end-start) ;
        uploadFileLog.info("分片上传文件objectName"+(key)+ "耗时"+time+"毫秒");
        return result.getUploadId();
    }

    
    public void uploadFileByPart(String fileName, OssConfig ossConfig, InputStream inputStream,
                                 Long fileLength, String uploadPath) throws Exception {
        long start = System.currentTimeMillis() ;
        // The whole input is buffered in memory before any part is sent, so heap use grows with
        // file size. A null result means reading failed.
        ByteArrayOutputStream baos = getByteArrayOutputStream(inputStream);
        if (baos == null) {
            throw new RuntimeException("文件转换错误") ;
        }
        long end = System.currentTimeMillis() ;
        long time = (end-start) ;
        uploadFileLog.info("文件名称"+(fileName)+",文件大小：" + fileLength + ",文件转换用时:" + time + "毫秒");
        
        // Rejects the upload when all 100 pool threads are busy, instead of queueing its parts
        // behind other uploads.
        int threadCount = ((ThreadPoolExecutor) executorService).getActiveCount();
        if (threadCount == 100) {
            throw new RuntimeException("大文件上传资源线程已满，请稍后重试");
        }
        // Synchronized because pool threads add ETags to it concurrently.
        List<PartETag> partETags = Collections.synchronizedList(new ArrayList<PartETag>());
        // Create OSSClient.
        OSS ossClient = getOssclient(ossConfig);

        // Same key rule as uploadFile: no separator is put between uploadPath and fileName.
        String objectName = uploadPath  + fileName;
        // Step 1. Initialize a distributed upload event and get uploadId.
        
        String uploadId = claimUploadId(ossClient, ossConfig.getBucketName(), objectName);

        // Calculate how many parts to be divided, which is 10000 parts at most.
        int partCount =
            (new BigDecimal(fileLength)).divide(new BigDecimal(PART_SIZE), RoundingMode.UP)
                .intValue();
        // partCount is fileLength divided by PART_SIZE, rounded up; e.g. 12,582,912 / 5,242,880 =
        // 2.4, which gives 3 parts. OSS allows at most 10,000 parts, about 48.8 GiB at this part
        // size.
        if(partCount > 10000) {
            throw new RuntimeException("Total parts count should not exceed 10000");
        } else {
            log.info("Total parts count " + partCount + "\n");
        }
        // Step 2. Upload parts.
        long upstart = System.currentTimeMillis() ;
        log.info("Begin to upload multiparts to OSS from a file\n");
        List<FutureTask<PartUploader>> partUploaders = excute(ossConfig, fileLength, partETags, ossClient,objectName, uploadId, PART_SIZE, partCount,baos);
        // Polls once a second until every task has ended, whether or not it succeeded. A task
        // whose upload threw still counts as done, because PartUploader.call catches the error.
        while (getFinishCount(partUploaders) < partCount) {
            try {
                long timeout = (System.currentTimeMillis() - upstart)/1000;
                // The limit is 60 seconds from the start of the part uploads, counted in whole
                // seconds.
                if (timeout < 60) {
                    TimeUnit.SECONDS.sleep(1);
                } else {
                    for (FutureTask<PartUploader> futureTask : partUploaders) {
                        if (!futureTask.isDone()) {
                            // Unfinished parts are cancelled with interruption, and then the
                            // upload id is aborted so OSS discards the parts already stored.
                            futureTask.cancel(true);
                            
                        }
                    }
                    log.error("上传文件超时");
                    ossClient.abortMultipartUpload(new AbortMultipartUploadRequest(ossConfig.getBucketName(), objectName, uploadId));
                    throw new RuntimeException("上传文件超时");
                }
            } catch (InterruptedException e) {
                log.error("线程中断");
                // Restores the interrupt flag before aborting and rethrowing, so callers further
                // up still see the interruption.
                Thread.currentThread().interrupt();
                ossClient.abortMultipartUpload(new AbortMultipartUploadRequest(ossConfig.getBucketName(), objectName, uploadId));
                throw e;
            }
        }
        for (FutureTask<PartUploader> futureTask : partUploaders) {
            // Every task has ended here, so get() returns at once. A single part whose finish flag
            // is false aborts the whole upload.
            if (!futureTask.get().isFinish()) {
                ossClient.abortMultipartUpload(new AbortMultipartUploadRequest(ossConfig.getBucketName(), objectName, uploadId));
                throw new RuntimeException("分片上传失败");
            }
        }
        // Step 3. Complete to upload multiparts.
        completeMultipartUpload(ossClient, uploadId, partETags, ossConfig.getBucketName(), objectName);
        long upend = System.currentTimeMillis() ;
        long uptime = (upend-upstart) ;
        uploadFileLog.info("分片上传文件objectName"+(objectName)+ "耗时"+uptime+"毫秒秒");
    }
    
    /**
     * Reads the stream to its end in 1 KiB chunks and does not close it. Returns null instead of
     * throwing when an IOException occurs.
     */
    public ByteArrayOutputStream getByteArrayOutputStream(InputStream inputStream) {
        ByteArrayOutputStream  baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            return baos;
        } catch (IOException e) {
            log.error("转换byteArrayOutputStream", e);
            return null;
        } 
    }
    
    /**
     * Counts tasks that completed, failed or were cancelled, since isDone is true in all three
     * cases.
     */
    private int getFinishCount(List<FutureTask<PartUploader>> partUploaders) {
        int finish = 0;
        for (FutureTask<PartUploader> futureTask : partUploaders) {
            if (futureTask.isDone()) {
                finish++;
            }
        }
        return finish;
    }
    
    private List<FutureTask<PartUploader>> excute(OssConfig ossConfig, Long fileLength, 
            List<PartETag> partETags, OSS ossClient,String objectName,
            String uploadId, long PART_SIZE, int partCount,ByteArrayOutputStream baos) {
         List<FutureTask<PartUploader>> partUploaders = new ArrayList<FutureTask<PartUploader>>();
        for (int i = 0; i < partCount; i++) {
            long startPos = i * PART_SIZE;
            // Every part is PART_SIZE long except the last, which takes the rest; e.g. with
            // 12,582,912 bytes, part 3 starts at 10,485,760 and is 2,097,152 bytes long.
            long curPartSize = (i + 1 == partCount) ? (fileLength - startPos) : PART_SIZE;
            // Each part gets its own stream over a fresh copy of the whole buffer, so parts read
            // independently; PartUploader then skips to startPos.
            InputStream is = new ByteArrayInputStream(baos.toByteArray());
            FutureTask<PartUploader> futureTask =
                new FutureTask<PartUploader>(new PartUploader(ossClient, is, partETags, startPos, curPartSize, i+1,
                    uploadId, ossConfig.getBucketName(), objectName));
            partUploaders.add(futureTask);
        }
        
        // All tasks are built first and submitted afterwards. The FutureTask itself is submitted,
        // so the caller can poll and cancel it directly.
        for (FutureTask<PartUploader> futureTask : partUploaders) {
            executorService.submit(futureTask);
        }
        return partUploaders;
    }

    /**
     * Uploads one part. It reports success through its finish flag instead of by throwing, and
     * returns itself as the task result.
     */
    private static class PartUploader implements Callable<PartUploader> {
        private long startPos;

        private long partSize;

        private int partNumber;

        private String uploadId;

        private InputStream instream;

        /**
         * One list shared by all parts of an upload, later passed to completeMultipartUpload.
         */
        private List<PartETag> partETags;

        private String bucketName;

        private String key;

        private OSS ossClient;
        
        /**
         * Set only after uploadPart returns, so any exception leaves it false.
         */
        private boolean finish = false;

        public PartUploader(OSS ossClient, InputStream instream, List<PartETag> partETags, long startPos,
                            long partSize, int partNumber, String uploadId, String bucketName,
                            String key) {
            super();
            this.ossClient = ossClient;
            this.startPos = startPos;
            this.partSize = partSize;
            this.partNumber = partNumber;
            this.uploadId = uploadId;
            this.instream = instream;
            this.partETags = partETags;
            this.bucketName = bucketName;
            this.key = key;
        }

        @Override
        public PartUploader call() {
            // Skip to the start position.
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                uploadFileLog.info("分片号：" + partNumber+",开始时间:"+df.format(new Date()));
                long start = System.nanoTime() ;
                // Moves this part's own stream to its offset; uploadPart then reads partSize bytes
                // from there.
                instream.skip(startPos);
                long endins= System.nanoTime() ;
                long instime = (endins-start)/(1000*1000);
                uploadFileLog.info("分片号：" + partNumber+",文件跳区耗时:"+instime);
                UploadPartRequest uploadPartRequest = new UploadPartRequest();
                uploadPartRequest.setBucketName(bucketName);
                uploadPartRequest.setKey(key);
                uploadPartRequest.setUploadId(uploadId);
                uploadPartRequest.setInputStream(instream);
                uploadPartRequest.setPartSize(partSize);
                // Part number.
                uploadPartRequest.setPartNumber(partNumber);
                uploadFileLog.info("分片号：" + partNumber+",上传开始:");
                // Upload the part.
                UploadPartResult uploadPartResult = ossClient.uploadPart(uploadPartRequest);
                log.info("Part#" + partNumber + " done\n");
                this.finish = true;
                // ETags arrive in completion order, not part order, which is why
                // completeMultipartUpload sorts them.
                partETags.add(uploadPartResult.getPartETag());
                long end = System.nanoTime() ;
                long time = (end-start)/(1000*1000);
                uploadFileLog.info("分片号：" + partNumber+",结束时间:"+df.format(new Date()));
                uploadFileLog.info("分片号：" + partNumber+",上传耗时:"+time);
            } catch(Exception e) {
                // The error is swallowed so the task always ends normally; the caller sees the
                // failure through isFinish.
                e.printStackTrace();
            } finally {
                // The stream is closed whether or not the upload succeeded.
                if(instream != null) {
                    try {
                        instream.close();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
                
            }
            return this;
        }
        public boolean isFinish() {
            return finish;
        }

        public void setFinish(boolean finish) {
            this.finish = finish;
        }

    }
    /**
     * Sorts the list in place by part number, because OSS needs the parts in ascending order when
     * completing. Subtraction is safe, since part numbers stay between 1 and 10,000.
     */
    private static void completeMultipartUpload(OSS client, String uploadId, List<PartETag> partETags,
                                                String bucketName, String key) {
        // Make part numbers in ascending order.
        Collections.sort(partETags, new Comparator<PartETag>() {

            @Override
            public int compare(PartETag p1, PartETag p2) {
                return p1.getPartNumber() - p2.getPartNumber();
            }
        });

        log.info("Completing to upload multiparts\n");
        CompleteMultipartUploadRequest completeMultipartUploadRequest =
            new CompleteMultipartUploadRequest(bucketName, key, uploadId, partETags);
        // The object becomes readable under its key only once this call succeeds.
        client.completeMultipartUpload(completeMultipartUploadRequest);
    }

}
