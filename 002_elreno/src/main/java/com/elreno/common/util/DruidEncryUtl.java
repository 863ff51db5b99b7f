/*
 * Generates a fresh 512-bit key pair with Druid's ConfigTools and encrypts the given text with its
 * private key, printing both keys and the cipher text to standard output.
 */
package com.elreno.common.util;

import com.alibaba.druid.filter.config.ConfigTools;

/**
 *
 * @ClassName DruidEncryUtl.java
 * @Description 用于加密数据库连接密码
 */
public class DruidEncryUtl {
	public static String encrypt(String data) {
		String cipherText = "";
		String publicKey = "";
		String privateKey = "";
		// Exceptions are printed, not rethrown. The caller gets back whatever cipherText held when
		// the failure happened.
		try {
			String[] keyPair = ConfigTools.genKeyPair(512);
			privateKey = keyPair[0];
			System.out.println("privatekey:{}" + privateKey);
			publicKey = keyPair[1];
			System.out.println("publicKey:{}" + publicKey);
			cipherText = ConfigTools.encrypt(privateKey, data);
			System.out.println("password:{}" + cipherText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipherText;
	}
	
	/**
	 * A command-line entry point that encrypts a fixed string; its printed output is the only
	 * result.
	 */
	public static void main(String[] args) {
		String data = "PASSWORD_PLACEHOLDER";
		encrypt(data);
	}
}
