/*
 * Stores file and object-storage settings in static fields when setProp is called, then routes
 * uploads, downloads and deletes either to OSS through OssUtil or to FTP through FtpUtil, as the
 * OSS_NATIVE flag chooses. Remote paths come from getSysFileServicePath, keyed on the
 * system-centre argument, and childPath appends a file name after rejecting ".." segments. Upload
 * methods can replace the name with a random UUID plus the original extension, and under OSS
 * several of them return an access URL instead of the bare name. A separate pair of FTP
 * directories serves ESB transfers. setProp must run before the transfer methods, since they read
 * the fields it fills.
 */
package com.elreno.base.file;

import com.elreno.base.file.ftp.FtpConfig;
import com.elreno.base.file.ftp.FtpUtil;
import com.elreno.base.file.oss.OssConfig;
import com.elreno.base.file.oss.OssUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProcessing
{
	private static final Logger log = LoggerFactory.getLogger(FileProcessing.class);

	private static final Logger uploadFileLog = LoggerFactory.getLogger("uploadFileLog");

	/**
	 * Kept after setProp because getSysFileServicePath reads path keys from it on each call.
	 */
	private static Properties prop = null;

	public static String fileHost;

	public static String fileUser;

	public static String filePwd;

	public static Integer filePort;

	public static Integer timeOut;

	public static String sysFtpRootPath;

	private static String endpoint = null;// 设置外网访问EndPoint

	private static String accessKeyId = null;

	private static String accessKeySecret = null;

	private static String publicBucketName = null;

	private static String privateBucketName = null;

	private static String publicAccessUrl;

	private static String privateAccessUrl;

	/**
	 * Selects OSS over FTP in the methods that branch on it.
	 */
	private static boolean nativeOSS = false;

	private static FtpConfig ftpConfig;

	/**
	 * Public-bucket config, built only when nativeOSS is true; private-bucket configs are instead
	 * created per call from the same credentials.
	 */
	private static OssConfig ossConfig;

	public static String esbFtpUpload;

	public static String esbFtpDowload;

	/**
	 * prop配置属性，文件上传文件到ESB ftp地址
	 */
	public void setProp(Properties prop)
	{
		// An instance setter that fills static fields, so the values are shared by all static
		// callers; every key read with trim must be present, or trim throws NullPointerException.
		FileProcessing.prop = prop;
		fileHost = FileProcessing.prop.getProperty("FILE_HOST").trim();
		fileUser = FileProcessing.prop.getProperty("FILE_USER").trim();
		filePwd = FileProcessing.prop.getProperty("FILE_PWD").trim();
		filePort = Integer.parseInt(FileProcessing.prop.getProperty("FILE_PORT").trim());
		timeOut = Integer.parseInt(FileProcessing.prop.getProperty("TIME_OUT").trim());
		sysFtpRootPath = FileProcessing.prop.getProperty("FILE_UPLOAD_PATH").trim();
		endpoint = FileProcessing.prop.getProperty("OSS_ENDPOINT").trim();
		accessKeyId = FileProcessing.prop.getProperty("OSS_ACCESSKEY").trim();
		accessKeySecret = FileProcessing.prop.getProperty("OSS_ACCESSKEY_SECRET").trim();

		// Defaults to true when OSS_NATIVE is absent; parseBoolean gives true only for "true" in
		// any case, so any other value selects FTP.
		nativeOSS = Boolean.parseBoolean(FileProcessing.prop.getProperty("OSS_NATIVE", "true"));
		publicBucketName = FileProcessing.prop.getProperty("OSS_BUCKETNAME").trim();
		privateBucketName = FileProcessing.prop.getProperty("OSS_BUCKETNAME_PRIVATE").trim();
		publicAccessUrl = FileProcessing.prop.getProperty("OSS_ACCESS_URL").trim();
		privateAccessUrl = FileProcessing.prop.getProperty("OSS_ACCESS_URL_PRIVATE").trim();

		if (nativeOSS)
		{
			ossConfig = new OssConfig(endpoint, accessKeyId, accessKeySecret, publicBucketName,
					publicAccessUrl);
		}

		// The FTP config is built in both modes because the ESB methods always use FTP.
		ftpConfig = new FtpConfig(fileHost, fileUser, filePwd, filePort, timeOut);

		esbFtpUpload = FileProcessing.prop.getProperty("ESB_FTP_UPLOAD").trim();
		esbFtpDowload = FileProcessing.prop.getProperty("ESB_FTP_DOWLOAD").trim();
	}

	/**
	 * 提供文件下载
	 */
	public static File downloadFile(String fileName, String sysCenter, String businessType)
	{
		File file = null;
		if (nativeOSS)
		{
			file = OssUtil.downloadFile(childPath(getSysFileServicePath(sysCenter, businessType), fileName),
					ossConfig);
		}
		else
		{
			file = FtpUtil.downloadFile(childPath(getSysFileServicePath(sysCenter, businessType), fileName),
					ftpConfig);
		}
		return file;
	}

	/**
	 * 提供文件下载 new
	 */
	public static File downloadFileNew(String name, String fileName, String sysCenter,
			String businessType)
	{
		File file = null;
		if (nativeOSS)
		{
			file = OssUtil.downloadFileNewName(name,
					childPath(getSysFileServicePath(sysCenter, businessType), fileName), ossConfig);
		}
		else
		{
			file = FtpUtil.downloadFile(childPath(getSysFileServicePath(sysCenter, businessType), fileName),
					ftpConfig);
		}
		return file;
	}

	/**
	 * 拼接目录与文件名，文件名中不允许出现上级目录
	 */
	private static String childPath(String basePath, String name)
	{
		// A null name skips the check; "a/../b" is rejected, while "a..b" passes, because only
		// whole segments split on / or \ are compared.
		if (name != null)
		{
			for (String part : name.split("[/\\\\]"))
			{
				if ("..".equals(part))
					throw new IllegalArgumentException("invalid file name: " + name);
			}
		}
		// No separator is added: "up/" plus "a.txt" gives "up/a.txt", so basePath must end with
		// one.
		return basePath + name;
	}

	/**
	 * 获取本地文件远程保存路径
	 * 
	 * @param sysCenter 文件所属系统标识
	 * @param businessType 文件所属业务类型标识
	 * @return 本地文件远程保存路径
	 */
	private static String getSysFileServicePath(String sysCenter, String businessType)
	{
		// businessType never affects the result; CARD_CENTER and NUM_CENTER get FILE_UPLOAD_PATH
		// without its first character under OSS ("/up/" becomes "up/"), COMMODITY and PAY use
		// their own keys, and any other value, null included, gets FILE_UPLOAD_PATH unchanged.
		String filePath = null;
		if ("CARD_CENTER".equals(sysCenter))
		{
			filePath = prop.getProperty("FILE_UPLOAD_PATH").trim();
			if (nativeOSS)
				filePath = filePath.substring(1);
		}
		else if ("NUM_CENTER".equals(sysCenter))
		{
			filePath = prop.getProperty("FILE_UPLOAD_PATH").trim();
			if (nativeOSS)
				filePath = filePath.substring(1);
		}
		else if ("COMMODITY".equals(sysCenter))
		{
			filePath = prop.getProperty("FILE_COMMODITY_PATH").trim();
		}
		else if ("PAY".equals(sysCenter))
		{
			filePath = prop.getProperty("FILE_PAY_PATH").trim();
		}
		else
		{
			filePath = prop.getProperty("FILE_UPLOAD_PATH").trim();
		}
		return filePath;
	}

	/**
	 * 上传文件到FTP或者OSS
	 * 
	 * @param file 文件对象
	 * @param businessType
	 * @param sysCenter
	 * @param isNeedNewName
	 * @return 上传后文件名称
	 * @throws Exception
	 */
	public static String upLoadFile(File file, String businessType, String sysCenter,
			boolean isNeedNewName) throws Exception
	{
		String fileName = file.getName();
		// The new name keeps only the extension from OssUtil.extension, so two uploads of the same
		// file get different names.
		if (isNeedNewName)// 是否生成新的文件名
			fileName = UUID.randomUUID()
					+ OssUtil.extension(fileName);

		// try-with-resources closes the file stream after either upload, on failure as well.
		try (InputStream in = new FileInputStream(file))// 以新的文件名上传
		{
			if (nativeOSS)
			{
				OssUtil.uploadFileByInputStream(fileName, ossConfig, in, getSysFileServicePath(sysCenter, businessType));
			}
			else
			{
				FtpUtil.uploadFileByInputStream(fileName, ftpConfig, in, getSysFileServicePath(sysCenter, businessType));
			}
		}
		// Returns only the stored name, without the service path or access URL.
		return fileName;
	}

	/**
	 * 上传文件到FTP或者OSS --返回外网路径
	 * 
	 * @param file 文件对象
	 * @param businessType
	 * @param sysCenter
	 * @param isNeedNewName
	 * @return 上传返回结果信息
	 * @throws Exception
	 */
	public static String upLoadFileResponsePath(File file, String businessType, String sysCenter,
			boolean isNeedNewName) throws Exception
	{
		String fileName = file.getName();
		if (isNeedNewName)// 是否生成新的文件名
			fileName = UUID.randomUUID()
					+ OssUtil.extension(fileName);

		try (InputStream in = new FileInputStream(file))// 以新的文件名上传
		{
			if (nativeOSS)
			{
				OssUtil.uploadFileByInputStream(fileName, ossConfig, in, getSysFileServicePath(sysCenter, businessType));
				// Under OSS the result becomes the public access URL, a slash, the service path
				// and the name; under FTP only the name is returned.
				fileName = publicAccessUrl + "/" + getSysFileServicePath(sysCenter, businessType) + fileName;
			}
			else
			{
				FtpUtil.uploadFileByInputStream(fileName, ftpConfig, in, getSysFileServicePath(sysCenter, businessType));
			}
		}
		return fileName;
	}

	/** 文件上传到esb */
	public static void upLoadFileToEsb(File file)
	{
		// ESB transfers always use FTP, whatever nativeOSS says.
		FtpUtil.uploadFile(file, ftpConfig, esbFtpUpload);
	}

	/** 文件从esb下载 */
	public static File downLoadFileFromEsb(String fileName)
	{
		return FtpUtil.downloadFile(childPath(esbFtpDowload, fileName), ftpConfig);
	}

	/** 从esb上获取文件列表 */
	public static List<String> listFiles(String suffix)
	{
		return FtpUtil.listFiles(esbFtpDowload, suffix, ftpConfig);
	}

	/**
	 * 通过输入流上传文件
	 */
	public static String uploadFileByInputStream(String fileName, InputStream inputStream,
			String businessType, String sysCenter, boolean isNeedNewName, boolean publicBucket)
	{
		// The caller's stream is not closed here; the caller owns it.
		if (isNeedNewName)
			fileName = UUID.randomUUID()
					+ OssUtil.extension(fileName);

		try
		{
			if (nativeOSS)
			{
				if (publicBucket)
				{
					OssUtil.uploadFileByInputStream(fileName, ossConfig, inputStream,
							getSysFileServicePath(sysCenter, businessType));
					fileName = publicAccessUrl + "/" + getSysFileServicePath(sysCenter, businessType) + fileName;
				}
				else
				{
					// Same endpoint and credentials, but the private bucket name and access URL.
					OssConfig privateOssConfig = new OssConfig(endpoint, accessKeyId,
							accessKeySecret, privateBucketName, privateAccessUrl);
					OssUtil.uploadFileByInputStream(fileName, privateOssConfig, inputStream,
							getSysFileServicePath(sysCenter, businessType));
					fileName = privateAccessUrl + "/" + getSysFileServicePath(sysCenter, businessType) + fileName;
				}
			}
			else
			{
				FtpUtil.uploadFileByInputStream(fileName, ftpConfig, inputStream,
						getSysFileServicePath(sysCenter, businessType));
			}
			log.debug("uploaded file path:" + fileName);
			return fileName;
		}
		catch (Exception e)
		{
			log.error("上传到oss服务器出错！", e);
			// Because the method declares no checked exceptions, only unchecked ones can reach
			// this catch and be rethrown.
			throw e;
		}
	}

	public static String uploadFileByInputStream(String fileName, InputStream inputStream,
			String businessType, String sysCenter, boolean isNeedNewName)
	{
		// 默认使用公共bucket
		return uploadFileByInputStream(fileName, inputStream, businessType, sysCenter,
				isNeedNewName, true);
	}

	/**
	 * 文件分片上传
	 * 
	 * @param fileName
	 * @param inputStream
	 * @param size
	 * @param businessType
	 * @param sysCenter
	 * @param isNeedNewName
	 * @return 文件url路径
	 * @throws Exception
	 */
	public static String uploadFileOfPartByInputStream(String fileName, InputStream inputStream,
			Long size, String businessType, String sysCenter, boolean isNeedNewName,
			boolean publicBucket) throws Exception
	{
		// Under OSS, size must be non-null, since the comparison below unboxes the Long.
		if (isNeedNewName)
			fileName = UUID.randomUUID()
					+ OssUtil.extension(fileName);

		try
		{
			if (nativeOSS)
			{
				// oss小于30M走平台的简单上传方法
				if (size <= 30 * 1048576)
				{
					long start = System.currentTimeMillis();
					// isNeedNewName is false because the name was already replaced above; the URL
					// this call returns is discarded and rebuilt below.
					uploadFileByInputStream(fileName, inputStream, businessType, sysCenter, false, publicBucket);
					long end = System.currentTimeMillis();
					long time = end - start;
					uploadFileLog.info("单文件小于30MB上传，文件名" + fileName + ",耗时" + time + "毫秒");
				}
				else
				{
					OssUtil ossUtil = new OssUtil();
					if (publicBucket)
					{
						ossUtil.uploadFileByPart(fileName, ossConfig, inputStream, size,
								getSysFileServicePath(sysCenter, businessType));
					}
					else
					{
						OssConfig privateOssConfig = new OssConfig(endpoint, accessKeyId,
								accessKeySecret, privateBucketName, privateAccessUrl);
						ossUtil.uploadFileByPart(fileName, privateOssConfig, inputStream, size,
								getSysFileServicePath(sysCenter, businessType));
					}
				}

				// Both the simple and the multipart route end here, so the URL comes from the
				// chosen bucket's access URL either way.
				fileName = (publicBucket ? publicAccessUrl : privateAccessUrl) + "/"
						+ getSysFileServicePath(sysCenter, businessType) + fileName;
			}
			else
			{
				// The FTP route ignores size and publicBucket.
				FtpUtil.uploadFileByInputStream(fileName, ftpConfig, inputStream,
						getSysFileServicePath(sysCenter, businessType));
			}

			log.debug("uploaded file path:" + fileName);

			return fileName;
		}
		catch (Exception e)
		{
			log.error("上传到oss服务器出错！", e);
			throw e;
		}
	}

	public static String uploadFileOfPartByInputStream(String fileName, InputStream inputStream,
			Long size, String businessType, String sysCenter, boolean isNeedNewName)
			throws Exception
	{
		// 默认使用公共bucket
		return uploadFileOfPartByInputStream(fileName, inputStream, size, businessType, sysCenter,
				isNeedNewName, true);
	}

	/**
	 * 写内容到临时文件
	 */
	public static void mergeFile(File file, InputStream is) throws Exception
	{
		log.debug("-----mergeFile start -----");
		BufferedOutputStream bos = null;
		try
		{
			// Opened in append mode, so successive calls add their bytes after the existing
			// content in call order, joining chunks into one file.
			bos = new BufferedOutputStream(new FileOutputStream(file, true));

			byte[] buf = new byte[1024];
			int len = 0;
			// Copies 1024 bytes at a time until read returns -1; the input stream stays open for
			// the caller.
			while ((len = is.read(buf)) != -1)
			{
				bos.write(buf, 0, len);
			}
			bos.flush();
			log.debug("-----mergeFile success -----");
		}
		catch (Exception e)
		{
			log.error("写入临时文件错误", e);
			// Any failure is wrapped in a plain Exception with the original as cause; the finally
			// block still closes the output.
			throw new Exception("写入临时文件错误", e);
		}
		finally
		{
			if (bos != null)
			{
				bos.close();
			}
		}

		log.debug("-----mergeFile end -----");
	}

	/**
	 * 删除oss上的文件
	 */
	public static void deleteFile(String fileName, String sysCenter, String businessType)
	{
		if (nativeOSS)
		{
			OssUtil.deleteFile(childPath(getSysFileServicePath(sysCenter, businessType), fileName), ossConfig);
		}
		else
		{
			FtpUtil.deleteFile(childPath(getSysFileServicePath(sysCenter, businessType), fileName), ftpConfig);
		}
	}

	/**
	 * 获取oss服务器上的文件流
	 * 
	 * @param sysCenter
	 * @param businessType
	 * @param key
	 * @return
	 */
	public static BufferedInputStream getObject(String sysCenter, String businessType, String key)
	{
		// Always goes to OSS with the public-bucket config, whatever nativeOSS is.
		return OssUtil.getObject(ossConfig,
				childPath(getSysFileServicePath(sysCenter, businessType), key));
	}

	/**
	 * 获取oss服务器上的文件流
	 * 
	 * @param _url
	 * @return
	 */
	public static BufferedInputStream getObjectByUrl(String _url) throws Exception
	{
		// A malformed string makes the URL constructor throw MalformedURLException.
		URL url = new URL(_url);
		return OssUtil.getObject(ossConfig, url);
	}

	/**
	 * Copies an object into the public bucket under a new UUID name that keeps the source key's
	 * extension, and returns its public access URL.
	 */
	public static String copyOssFile(String sourceBucketName, String sourceKey, String sysCenter,
			String businessType)
	{
		// 生成新的文件名
		String fileName = UUID.randomUUID() + OssUtil.extension(sourceKey);
		// 目标key+新的文件名
		String descKey = getSysFileServicePath(sysCenter, businessType) + fileName;
		// 拷贝文件
		OssUtil.copyOssFile(ossConfig, sourceBucketName, sourceKey, ossConfig.getBucketName(),
				descKey);
		String accessFilePath = publicAccessUrl + "/" + getSysFileServicePath(sysCenter, businessType) + fileName;
		return accessFilePath;
	}

	public static OssConfig getOssConfig()
	{
		return ossConfig;
	}

	public static String generatePresignedUrl(String url, long timeOutInSecond)
	{
		OssConfig ossConfigPrivate = new OssConfig(endpoint, accessKeyId, accessKeySecret,
				privateBucketName, privateAccessUrl);
		// 有效期额外增加60秒
		long adjust = 60l;
		return OssUtil.generatePresignedUrl(ossConfigPrivate, url, timeOutInSecond + adjust);
	}
}
