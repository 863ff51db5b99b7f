/*
 * Stores, fetches and deletes objects in a MinIO bucket named by the passed MinioConfig. Every
 * operation goes through getMinioClient, which keeps one shared client and rebuilds it whenever
 * the endpoint or credentials change. Downloads copy the object into the JVM temp directory and
 * return that local File. Uploads build the object key by plain concatenation of a path prefix and
 * a file name. Any upload or download failure surfaces as ResourceException code "8888", while
 * delete failures are only logged.
 */
package com.elreno.base.file.minio;

import com.aliyun.oss.internal.Mimetypes;
import com.elreno.base.file.oss.OssUtil;
import com.elreno.common.exception.ResourceException;

import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.MinioClient;
import io.minio.ObjectWriteArgs;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件工具类
 * 
 */
public class MinioUtil {

	private static final Logger LOG = LoggerFactory.getLogger(MinioUtil.class);

	/**
	 * Shared by every caller and replaced whenever a different config arrives, so it is read and
	 * written only inside the synchronized getMinioClient.
	 */
	private static MinioClient minioClient;

	/** minioClient所用的端点与密钥 */
	private static String minioClientKey;

	/**
	 * 下载文件
	 * 
	 * @param filePath 存储路径
	 * @return
	 */
	public static File downloadFile(String filePath, MinioConfig minioConfig){
		// A random UUID base name means two downloads of the same key never write over each
		// other's temp file.
		String fileName = UUID.randomUUID() + OssUtil.extension(filePath);
		return minioDownloadFile(filePath, minioConfig, fileName);
	}

	private static File minioDownloadFile(String filePath, MinioConfig minioConfig, String fileName){
		// The local copy always lands in java.io.tmpdir, and the directory is created first if it
		// is missing.
		String dir = System.getProperty("java.io.tmpdir");
		fileName = dir + File.separator + fileName;
		File dirFile = new File(dir);
		if (!dirFile.exists()) { // 目录路径不存在
			dirFile.mkdirs();
		}
		dirFile = new File(fileName);
		// Both the response and the file stream are try-with-resources, so they are closed on
		// success and on failure.
		try (GetObjectResponse object = getMinioClient(minioConfig).getObject(
				GetObjectArgs.builder()
						.bucket(minioConfig.getBucketName())
						.object(filePath)
						.build());
			 OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(dirFile))){
			// Copies in 8192-byte chunks until read returns -1, so the whole object is never held
			// in memory at once.
			byte[] buffer = new byte[8192];
			int bytesRead;
			while ((bytesRead = object.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			return dirFile;
		} catch (Exception e) {
			LOG.error("从minios上下载文件,bucketName：" + minioConfig.getBucketName() +";accesskey："+filePath+ ";下载的文件路径:"+
					fileName, e);
			throw new ResourceException("8888", "从MINIO下载文件失败");
		}
	}

	public static synchronized MinioClient getMinioClient(MinioConfig minioConfig){
		// The cache key joins endpoint, key id and secret with "|". Calls that alternate between
		// two configs A and B rebuild the client on every call, because each call overwrites the
		// key the other one needs.
		String clientKey = minioConfig.getEndPoint() + "|" + minioConfig.getAccessKeyId() + "|" + minioConfig.getAccessKeySecret();
		if (minioClient==null || !clientKey.equals(minioClientKey)){
			minioClientKey = clientKey;
			minioClient = MinioClient.builder()
					.endpoint(minioConfig.getEndPoint())
					.credentials(minioConfig.getAccessKeyId(), minioConfig.getAccessKeySecret())
					.build();
		}
		return minioClient;
	}

	/**
	 * 下载文件
	 * 
	 * @param name 文件名
	 * @param filePath 存储路径
	 * @return
	 */
	public static File downloadFileNewName(String name, String filePath, MinioConfig minioConfig){
		// The caller's name replaces the UUID. Downloading twice with the same name truncates and
		// rewrites the same temp file.
		String fileName = name + OssUtil.extension(filePath);
		return minioDownloadFile(filePath, minioConfig, fileName);
	}
	
	/**
	 * 文件上传
	 * 
	 * @param file
	 */
	public static void uploadFile(File file, MinioConfig minioConfig, String sysFileServicePath) {
		String fileName = file.getName();
		// Nothing is inserted between prefix and name: "docs/" + "a.pdf" gives "docs/a.pdf", but
		// "docs" + "a.pdf" gives "docsa.pdf".
		String fileKey = sysFileServicePath + fileName;
		try (InputStream inputStream = new FileInputStream(file)){
			// The exact size comes from file.length(), and part size -1 lets the SDK pick one. The
			// content type is guessed from the key's extension.
			getMinioClient(minioConfig).putObject(
					PutObjectArgs.builder()
							.bucket(minioConfig.getBucketName())
							.object(fileKey)
							.stream(inputStream, file.length(), -1)
							.contentType(Mimetypes.getInstance().getMimetype(fileKey))
							.build()
			);
		} catch (IOException e) {
			throw uploadFailed("获取文件出错", e);
		} catch (ServerException e) {
			throw uploadFailed("连接远程minio服务器出错！", e);
		} catch (InsufficientDataException e) {
			throw uploadFailed("数据传输未完成预期操作！", e);
		} catch (ErrorResponseException e) {
			throw uploadFailed("MINIO响应异常！", e);
		} catch (NoSuchAlgorithmException e) {
			throw uploadFailed("MINIO认证加密异常！", e);
		} catch (InvalidKeyException e) {
			throw uploadFailed("MINIO认证的key不可用！", e);
		} catch (InvalidResponseException e) {
			throw uploadFailed("MINIO响应异常！", e);
		} catch (XmlParserException e) {
			throw uploadFailed("XML转换异常！", e);
		} catch (InternalException e) {
			throw uploadFailed("内部错误！", e);
		}
	}

	public static void uploadFileByInputStream(String fileName, MinioConfig minioConfig, InputStream inputStream, String sysFileServicePath){
		String fileKey = sysFileServicePath + fileName;
		try {
			// The size is unknown here (-1), so an explicit part size is required.
			// MIN_MULTIPART_SIZE is the smallest one allowed. The caller keeps ownership of
			// inputStream, because this method never closes it.
			getMinioClient(minioConfig).putObject(
					PutObjectArgs.builder()
							.bucket(minioConfig.getBucketName())
							.object(fileKey)
							.stream(inputStream, -1, ObjectWriteArgs.MIN_MULTIPART_SIZE)
							.contentType(Mimetypes.getInstance().getMimetype(fileKey))
							.build()
			);
		} catch (IOException e) {
			throw uploadFailed("获取文件出错", e);
		} catch (ServerException e) {
			throw uploadFailed("连接远程minio服务器出错！", e);
		} catch (InsufficientDataException e) {
			throw uploadFailed("数据传输未完成预期操作！", e);
		} catch (ErrorResponseException e) {
			throw uploadFailed("MINIO响应异常！", e);
		} catch (NoSuchAlgorithmException e) {
			throw uploadFailed("MINIO认证加密异常！", e);
		} catch (InvalidKeyException e) {
			throw uploadFailed("MINIO认证的key不可用！", e);
		} catch (InvalidResponseException e) {
			throw uploadFailed("MINIO响应异常！", e);
		} catch (XmlParserException e) {
			throw uploadFailed("XML转换异常！", e);
		} catch (InternalException e) {
			throw uploadFailed("内部错误！", e);
		}
	}

	/** 记录上传失败，返回要抛出的异常 */
	private static ResourceException uploadFailed(String message, Exception e) {
		LOG.error(message, e);
		return new ResourceException("8888", "上传文件到MINIO失败", e);
	}

	/**
	 * 删除文件
	 * @param fileKey
	 */
	public static void deleteFile(String fileKey, MinioConfig minioConfig) {
		// Drops one leading slash only, so "/docs/a.pdf" becomes "docs/a.pdf". A null fileKey
		// throws here, before the try.
		if(fileKey.startsWith("/")){
			fileKey = fileKey.substring(1);
		}
		try {
			getMinioClient(minioConfig).removeObject(RemoveObjectArgs.builder()
					.bucket(minioConfig.getBucketName())
					.object(fileKey)
					.build());
		} catch (Exception e) {
			LOG.error("minio删除单个文件错误", e);
		}
	}

}
