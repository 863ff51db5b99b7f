/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding. Ciphertext is stored as
 * Base64 behind a fixed marker prefix, which lets decrypt tell encrypted values from plain ones.
 * The key string comes from the system property elreno.encry.key, falling back to a built-in
 * default. Its ASCII bytes are truncated or zero-padded to form a 16-byte AES-128 key. encrypt and
 * decrypt must receive the same key string for a value to round-trip.
 */
package com.elreno.feature.orm.mybatis.enchance;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Base64Utils;
import org.springframework.util.StringUtils;

/**
 * AES(128bit) + base64加解密
 * 
 */
public class AesUtils {

	private static final Logger LOG = LoggerFactory.getLogger(AesUtils.class);

	/** 默认密钥，可由系统属性 elreno.encry.key 改设 */
	private static final String DEFAULT_ENC_KEY = "passwd";
	
	private static final String KEY_ALGORITHM = "AES";
	private static final String SECRET_RANDOM = "SHA1PRNG";
	// 指定加密的算法、工作模式和填充方式
	private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";

	/**
	 * Marker placed in front of every ciphertext; decrypt only attempts strings that begin with
	 * it.
	 */
	private static final String SPLIT_ORGIN = "0X01,";

	private AesUtils() {
		super();
		throw new IllegalStateException("Utility class");
	}

	/**
	 * bizCode is only logged; the returned key does not depend on it.
	 */
	public final static String getPrivateKey(String bizCode) {
		LOG.debug("bizCode={}", bizCode);
		return System.getProperty("elreno.encry.key", DEFAULT_ENC_KEY);
	}

	/**
	 * 加密
	 *
	 * @param content
	 *            待加密的内容
	 * @param password
	 *            加密密钥
	 * @return 加上前缀的base 64密文
	 */
	public static String encrypt(String content, String password) {
		// Null and empty input come back unchanged and without the marker.
		if (StringUtils.isEmpty(content)) {
			return content;
		}
		try {
			final Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
			byte[] byteContent = content.getBytes(StandardCharsets.UTF_8);
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(password));
			byte[] result = cipher.doFinal(byteContent);			
			String bae = Base64Utils.encodeToString(result);
			// For example, a 5-byte input pads to one 16-byte block, which encodes to 24 Base64
			// characters behind the marker.
			return SPLIT_ORGIN + bae;
		} catch (Exception e) {
			throw new RuntimeException("do encrypt error", e);
		}
	}

	/**
	 * aes解密
	 *
	 * @param content
	 *            加上前缀的base 64密文
	 * @param password
	 *            秘钥
	 * @return
	 */
	public static String decrypt(String content, String password) {
		if (StringUtils.isEmpty(content)) {
			return content;
		}
		// 0X01 判断数据是否是新aes加密的
		if (content.indexOf(SPLIT_ORGIN) == 0) {
			// Element 1 of the split is the Base64 text after the marker, since Base64 output
			// contains no commas.
			content = content.split(SPLIT_ORGIN)[1];
			// 把base 64字符串解码为字节数组
			try {
				final Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
				cipher.init(Cipher.DECRYPT_MODE, getSecretKey(password));
				byte[] result = cipher.doFinal(Base64Utils.decodeFromString(content));				
				return new String(result, StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new RuntimeException("do decrypt error", e);
			}
		} else {
			return content;
		}
	}

	

	private static SecretKeySpec getSecretKey(String password) {
		// The key bytes are cut or zero-padded to exactly 16 for AES-128: a 6-character key gains
		// 10 zero bytes, and a 20-character key loses its last 4.
		byte[] keyBytes = Arrays.copyOf(password.getBytes(StandardCharsets.US_ASCII), 16);
		return new SecretKeySpec(keyBytes, KEY_ALGORITHM);
	}

}
