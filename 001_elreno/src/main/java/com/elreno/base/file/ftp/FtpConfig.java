/*
 * Holds the FTP host, login, port and connect timeout. Values are set once through the constructor
 * and there are no setters. FtpUtil reads them each time it opens a connection.
 */
package com.elreno.base.file.ftp;

/**
 * FTP连接配置
 */
public class FtpConfig {

	private String host;

	private String user;

	private String pwd;

	/**
	 * FtpUtil unboxes this and the timeout when connecting, so both must be non-null.
	 */
	private Integer port;

	/** 连接超时（毫秒） */
	private Integer timeOut;

	public FtpConfig(String host, String user, String pwd, Integer port, Integer timeOut) {
		this.host = host;
		this.user = user;
		this.pwd = pwd;
		this.port = port;
		this.timeOut = timeOut;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPwd() {
		return pwd;
	}

	public Integer getPort() {
		return port;
	}

	public Integer getTimeOut() {
		return timeOut;
	}
}
