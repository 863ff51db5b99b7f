/*
 * Byte-level cache operations that CacheServiceImpl builds on. Keys and values are raw byte arrays
 * and expiry is given in seconds. setNx is the only method that takes String key and value.
 */
package com.elreno.base.cache;

import java.util.Set;

/**
 * 缓存操作接口（键值均为字节数组，过期时间单位为秒）
 */
public interface CacheManager {

    byte[] get(byte[] key);

    byte[] set(byte[] key, byte[] value);

    byte[] set(byte[] key, byte[] value, int expire);

    void del(byte[] key);

    void flushDB();

    Set<byte[]> keys(String pattern);

    Long dbSize();

    void setValueExpireTime(byte[] key, int expire);

    /**
     * 剩余存活时间（秒）：-1 永久，-2 不存在
     */
    Long getExpireTimeByKey(byte[] key);

    Long incr(byte[] key);

    Long incrExpireTime(byte[] key, int expire);

    Long getIncr(byte[] key);

    void setValueExpireTimeAt(byte[] key, Long expire);

    boolean setNx(String key, String value, Long seconds);
}
