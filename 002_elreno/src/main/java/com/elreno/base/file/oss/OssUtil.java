/*
 * Handles upload, download, deletion and streamed reads of objects in an Aliyun OSS bucket named
 * by the passed OssConfig. One OSSClient is built lazily by getOssclient on the first call and
 * then shared by every operation. Downloads write into the JVM temp directory and return the File.
 * The OSS SDK's own OSSException and ClientException are logged and rethrown unchanged, while
 * local file errors are wrapped as ResourceException "8888".
 */
package com.elreno.base.file.oss;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.elreno.common.exception.ResourceException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件工具类
 * 
 */
public class OssUtil {

	private static final Logger LOG = LoggerFactory.getLogger(OssUtil.class);

	private static OSSClient ossClient;

	// 私有化类构造方法
	private OssUtil() {
		// Throwing here also blocks creating an instance through reflection.
		throw new UnsupportedOperationException("OssUtil工具类不能实例化");
	}

	public static synchronized OSSClient getOssclient(OssConfig ossConfig){
		// The client is created only once, from whichever config arrives first. Later calls with a
		// different endpoint or credentials still get that first client.
		if (ossClient==null){
			ClientConfiguration conf = new ClientConfiguration();
			conf.setSupportCname(false);
			ossClient = new OSSClient(ossConfig.getEndpoint(), ossConfig.getAccessKeyId(), ossConfig.getAccessKeySecret(),conf);
		}
		return ossClient;
	}

	/**
	 * 上传文件到阿里oss服务器
	 * @param file
	 */
	public static void uploadFile(File file, OssConfig ossConfig, String uploadPath) {
		String fileName = file.getName();
		try (InputStream content = new FileInputStream(file)){
			OSSClient ossClient = getOssclient(ossConfig);
			ObjectMetadata meta = new ObjectMetadata();
			// Sets the content length from the file size before sending.
			meta.setContentLength(file.length());
			ossClient.putObject(ossConfig.getBucketName(), (uploadPath + fileName), content, meta);
		} catch (OSSException e) {
			LOG.error("连接远程oss服务器出错！", e);
			throw e;
		} catch (FileNotFoundException e) {
			LOG.error("检查文件【" + fileName + "是否存在】", e);
			throw new ResourceException("8888", "上传文件到OSS失败", e);
		} catch (ClientException e) {
			LOG.error("连接oss客户端出错！", e);
			throw e;
		} catch (IOException e) {
			LOG.error("获取文件出错", e);
			throw new ResourceException("8888", "上传文件到OSS失败", e);
		}
	}

	public static void uploadFileByInputStream(String fileName, OssConfig ossConfig, InputStream inputStream, String uploadPath) throws OSSException, ClientException {
		OSSClient ossClient = getOssclient(ossConfig);
		// Sends no metadata, leaves the stream open for the caller to close, and lets OSS
		// exceptions propagate.
		ossClient.putObject(ossConfig.getBucketName(), (uploadPath + fileName), inputStream);
	}

	/**
	 * 下载文件
	 * 
	 * @param filePath 存储路径
	 * @return
	 */
	public static File downloadFile(String filePath, OssConfig ossConfig){
		String fileName = UUID.randomUUID() + extension(filePath);
		return ossDownloadFile(filePath, ossConfig, fileName);
	}

	/** 文件扩展名（含"."），没有扩展名时为空串 */
	private static String extension(String filePath) {
		// Takes the suffix from the last dot: "a.tar.gz" gives ".gz", and "readme" gives "".
		int dot = filePath.lastIndexOf(".");
		return dot < 0 ? "" : filePath.substring(dot);
	}

	private static File ossDownloadFile(String filePath, OssConfig ossConfig, String fileName){
		String dir = System.getProperty("java.io.tmpdir");
		fileName = dir + File.separator + fileName;
		File dirFile = new File(dir);
		if (!dirFile.exists()) { // 目录路径不存在
			dirFile.mkdirs();
		}
		dirFile = new File(fileName);
		try {
			GetObjectRequest getObjectRequest = new GetObjectRequest(ossConfig.getBucketName(), filePath);
			// The SDK writes the object straight into dirFile, so no copy loop is needed here.
			getOssclient(ossConfig).getObject(getObjectRequest, dirFile);
			return dirFile;
		} catch (OSSException | ClientException e) {
			LOG.error("从oss上下载文件,bucketName：" + ossConfig.getBucketName() +";osskey："+filePath+ ";下载的文件路径:"+
					fileName, e);
			throw new ResourceException("8888", "从OSS下载文件失败");
		}
	}

	/**
	 * 下载文件
	 * 
	 * @param name 文件名
	 * @param filePath 存储路径
	 * @return
	 */
	public static File downloadFileNewName(String name, String filePath, OssConfig ossConfig){
		String fileName = name + extension(filePath);
		return ossDownloadFile(filePath, ossConfig, fileName);
	}

	/**
	 * 删除单个文件
	 * @param filePath
	 */
	public static void deleteFile(String filePath, OssConfig ossConfig) {
		OSSClient ossClient = getOssclient(ossConfig);
    	try {
			// Unlike the MinIO delete, errors here are logged and then rethrown to the caller.
			ossClient.deleteObject(ossConfig.getBucketName(), filePath);
		} catch (OSSException oe) {
			LOG.error("Caught an OSSException, which means your request made it to OSS, " +
					"but was rejected with an error response for some reason.", oe);
			throw oe;
		} catch (ClientException ce) {
			LOG.error("Caught an ClientException, which means the client encountered " +
					"a serious internal problem while trying to communicate with OSS, " +
					"such as not being able to access the network.", ce);
			throw ce;
		}
	}

	public static BufferedInputStream getObject(OssConfig ossConfig, String key){
		OSSClient ossClient = getOssclient(ossConfig);
		OSSObject object = ossClient.getObject(ossConfig.getBucketName(), key);
		// Nothing here closes the returned stream, so the caller owns it and must close it.
		BufferedInputStream bufferedInputStream = new BufferedInputStream(object.getObjectContent());
		return bufferedInputStream;
	}

}
