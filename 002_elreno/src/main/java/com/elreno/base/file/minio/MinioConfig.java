/*
 * Mutable bean for a MinIO endpoint, access key pair and bucket name. It is filled through
 * setters, so every field stays null until set. Unlike the OSS config, it has no public access
 * URL.
 */
package com.elreno.base.file.minio;

/**
 * MINIO连接配置
 */
public class MinioConfig {

	private String endPoint;

	private String accessKeyId;

	private String accessKeySecret;

	private String bucketName;

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}

	public String getAccessKeySecret() {
		return accessKeySecret;
	}

	public void setAccessKeySecret(String accessKeySecret) {
		this.accessKeySecret = accessKeySecret;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
}
