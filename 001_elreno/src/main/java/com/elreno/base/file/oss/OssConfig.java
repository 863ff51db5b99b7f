/*
 * Holds an object storage endpoint, access key pair, bucket name and public access URL, set once
 * through the constructor with no setters.
 */
package com.elreno.base.file.oss;

/**
 * OSS连接配置
 */
public class OssConfig {

    private String endpoint;

    private String accessKeyId;

    private String accessKeySecret;

    private String bucketName;

    /** 外网访问地址 */
    private String accessUrl;

    /**
     * Arguments are stored as given; none is checked for null or emptiness.
     */
    public OssConfig(String endpoint, String accessKeyId, String accessKeySecret,
                     String bucketName, String accessUrl) {
        this.endpoint = endpoint;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.bucketName = bucketName;
        this.accessUrl = accessUrl;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getAccessUrl() {
        return accessUrl;
    }
}
