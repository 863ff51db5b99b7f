/*
 * Static FTP operations: upload, download to a temp file, delete, and list by suffix. Each opens
 * its own connection through connect and releases it in a finally block through close, so no
 * session is shared between calls. connect gives every session the same setup: UTF-8 control
 * encoding, timeout, login check, passive mode and binary transfer. Upload, download and list log
 * IO failures and rethrow them as RuntimeException; delete only logs.
 */
package com.elreno.base.file.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FTP文件工具类
 */
public class FtpUtil {

	private static final Logger LOG = LoggerFactory.getLogger(FtpUtil.class);

	private FtpUtil() {
	}

	/** 上传单个文件 */
	public static void uploadFile(File file, FtpConfig ftpConfig, String uploadPath) {
		// The local stream is closed here once the upload returns; the FTP connection is closed
		// inside uploadFileByInputStream.
		try (InputStream in = new FileInputStream(file)) {
			uploadFileByInputStream(file.getName(), ftpConfig, in, uploadPath);
		} catch (IOException e) {
			throw new RuntimeException("读取文件【" + file.getName() + "】出错", e);
		}
	}

	/** 通过输入流上传文件，目录不存在时创建 */
	public static void uploadFileByInputStream(String fileName, FtpConfig ftpConfig,
			InputStream inputStream, String uploadPath) {
		FTPClient ftp = null;
		try {
			ftp = connect(ftpConfig);
			// An absolute path is walked from the server root; a relative one is walked from the
			// directory the login lands in.
			if (uploadPath.startsWith("/")) {
				ftp.changeWorkingDirectory("/");
			}
			// Walks one segment at a time. For example, "/a/b" splits into "", "a" and "b": the
			// empty segment is skipped, an existing directory is entered, and a missing one is
			// created and then entered.
			for (String dir : uploadPath.split("/")) {
				if (dir.isEmpty() || ftp.changeWorkingDirectory(dir)) {
					continue;
				}
				if (!ftp.makeDirectory(dir) || !ftp.changeWorkingDirectory(dir)) {
					throw new IOException("创建FTP目录失败：" + uploadPath);
				}
			}
			// The file is stored under fileName in the directory the loop ended in.
			if (!ftp.storeFile(fileName, inputStream)) {
				throw new IOException("FTP上传失败：" + ftp.getReplyString());
			}
		} catch (IOException e) {
			LOG.error("上传文件到ftp出错，路径：" + uploadPath + fileName, e);
			throw new RuntimeException(e);
		} finally {
			// close returns at once when connect threw and ftp is still null.
			close(ftp);
		}
	}

	/** 下载文件到临时目录 */
	public static File downloadFile(String filePath, FtpConfig ftpConfig) {
		String name = new File(filePath).getName();
		FTPClient ftp = null;
		File file = null;
		try {
			// The temp file keeps the remote extension, so "in/r.csv" gives suffix ".csv". A name
			// with no dot passes null, and createTempFile then uses ".tmp".
			file = File.createTempFile("ftp", name.contains(".") ? name.substring(name.lastIndexOf('.')) : null);
			ftp = connect(ftpConfig);
			// The stream is closed before returning so the downloaded bytes are flushed to the
			// temp file.
			try (OutputStream out = new FileOutputStream(file)) {
				if (!ftp.retrieveFile(filePath, out)) {
					throw new IOException("FTP下载失败：" + ftp.getReplyString());
				}
			}
			return file;
		} catch (IOException e) {
			LOG.error("从ftp上下载文件出错，路径：" + filePath + ";下载的文件路径:" + file, e);
			// Removes a partial temp file on failure; file is still null if createTempFile itself
			// failed.
			if (file != null) {
				file.delete();
			}
			throw new RuntimeException(e);
		} finally {
			close(ftp);
		}
	}

	/** 删除文件 */
	public static void deleteFile(String filePath, FtpConfig ftpConfig) {
		FTPClient ftp = null;
		try {
			ftp = connect(ftpConfig);
			// A false result, such as a missing file, is only logged; the caller gets no signal.
			if (!ftp.deleteFile(filePath)) {
				LOG.error("删除ftp文件失败，路径：" + filePath + "，" + ftp.getReplyString());
			}
		} catch (IOException e) {
			LOG.error("删除ftp文件出错，路径：" + filePath, e);
		} finally {
			close(ftp);
		}
	}

	/** 列出目录下以suffix结尾的文件名 */
	public static List<String> listFiles(String dir, String suffix, FtpConfig ftpConfig) {
		List<String> result = new ArrayList<>();
		FTPClient ftp = null;
		try {
			ftp = connect(ftpConfig);
			// A null listing is treated as an empty directory.
			String[] names = ftp.listNames(dir);
			if (names != null) {
				for (String name : names) {
					// Keeps only the part after the last '/', e.g. "in/a.txt" becomes "a.txt". The
					// suffix match is case-sensitive, and an empty suffix matches every name.
					name = name.substring(name.lastIndexOf('/') + 1);
					if (name.endsWith(suffix)) {
						result.add(name);
					}
				}
			}
			return result;
		} catch (IOException e) {
			LOG.error("获取ftp文件列表出错，目录：" + dir, e);
			throw new RuntimeException(e);
		} finally {
			close(ftp);
		}
	}

	/**
	 * Opens and logs in a client configured for binary passive transfers; on any failure it closes
	 * the client before rethrowing.
	 */
	private static FTPClient connect(FtpConfig ftpConfig) throws IOException {
		FTPClient ftp = new FTPClient();
		try {
			ftp.setControlEncoding("UTF-8");
			ftp.setConnectTimeout(ftpConfig.getTimeOut());
			ftp.connect(ftpConfig.getHost(), ftpConfig.getPort());
			// Checks the greeting reply first; login runs only if the server accepted the
			// connection.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())
					|| !ftp.login(ftpConfig.getUser(), ftpConfig.getPwd())) {
				throw new IOException("FTP连接或登录失败：" + ftpConfig.getHost());
			}
			// Passive mode makes the client open the data connections; binary type transfers file
			// bytes unchanged.
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			return ftp;
		} catch (IOException e) {
			// Releases the half-open connection so a failed connect or login does not leave a
			// socket open.
			close(ftp);
			throw e;
		}
	}

	/**
	 * Logs out, then disconnects; each step's failure is only logged at debug level, so cleanup
	 * does not replace the exception already in flight.
	 */
	private static void close(FTPClient ftp) {
		if (ftp == null || !ftp.isConnected()) {
			return;
		}
		try {
			ftp.logout();
		} catch (IOException e) {
			LOG.debug("ftp logout失败", e);
		}
		try {
			ftp.disconnect();
		} catch (IOException e) {
			LOG.debug("ftp disconnect失败", e);
		}
	}
}
