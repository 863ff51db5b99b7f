/*
 * Generates SM4 keys through the Bouncy Castle provider, which a static block registers once when
 * the class loads. Every overload ends in generateKey(seed, keySize), which feeds a SHA1PRNG
 * SecureRandom into the KeyGenerator and returns the raw encoded key bytes.
 */
package com.elreno.feature.orm.mybatis.enchance;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.KeyGenerator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Sm4Util {
    /**
     * 国密算法--SM4算法标识
     */
    public final static String ALGORITHM_NAME = "SM4";
    /**
     * 默认种子（无参的generateKey()不用种子，每次生成随机密钥）
     */
    public final static String DEFAULT_KEY = "random_seed";

    /**
     * 默认密钥bit数
     */
    public final static int DEFAULT_KEY_SIZE = 128;

    private Sm4Util() {
        throw new UnsupportedOperationException("不能实例化");
    }


    static {
        // Registers the provider so that getInstance with the provider name "BC" can find the SM4
        // algorithm.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 生成随机SM4密钥
     *
     * @return byte[] 字节数组
     */
    public static byte[] generateKey()
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return generateKey(null, DEFAULT_KEY_SIZE);
    }

    /**
     * 生成SM4密钥
     *
     * @param seed 种子
     * @return byte[] 字节数组
     */
    public static byte[] generateKey(String seed)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return generateKey(seed, DEFAULT_KEY_SIZE);
    }

    /**
     * 生成SM4密钥
     *
     * @param seed    种子
     * @param keySize 密钥长度
     * @return byte[] 字节数组
     */
    public static byte[] generateKey(String seed, int keySize) throws NoSuchAlgorithmException, NoSuchProviderException {
//        KeyGenerator.getInstance("SM4","BC") 的BC也表示Bouncy castle (轻量级密码术包）
        KeyGenerator kg = KeyGenerator.getInstance(ALGORITHM_NAME, "BC");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // A null or empty seed leaves the SecureRandom to seed itself. A non-empty seed is set
        // before first use, which with SHA1PRNG on the standard Sun provider makes the same seed
        // yield the same key. The seed's bytes use the platform default charset.
        if (null != seed && !"".equals(seed)) {
            random.setSeed(seed.getBytes());
        }
        // keySize is passed through unchecked, so the provider decides which sizes SM4 accepts;
        // the shorter overloads pass 128.
        kg.init(keySize, random);
        return kg.generateKey().getEncoded();
    }
}
