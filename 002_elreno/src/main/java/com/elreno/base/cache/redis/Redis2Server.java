/*
 * Reads and writes a Redis cluster through a Spring JedisConnectionFactory. Plain values are
 * serialized with SerializationUtils on put and deserialized on get, while set-type values are
 * stored as raw strings. Every operation calls getJedis, which asks the factory for a cluster
 * connection, so the factory must be injected before any call.
 */
package com.elreno.base.cache.redis;

import com.ohaotian.plugin.common.util.SerializationUtils;

import java.util.Set;

import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.JedisCluster;

/**
 * 基于redis集群的缓存操作
 *
 */
public class Redis2Server {

    private JedisConnectionFactory jedisConnectionFactory;

    public JedisConnectionFactory getJedisConnectionFactory() {
        return jedisConnectionFactory;
    }

    public void setJedisConnectionFactory(JedisConnectionFactory jedisConnectionFactory) {
        this.jedisConnectionFactory = jedisConnectionFactory;
    }

    /**
     * The native connection is cast to JedisCluster, so the factory must be set up for cluster
     * mode or the cast throws.
     */
    private JedisCluster getJedis() {
        RedisClusterConnection redisClusterConnection = jedisConnectionFactory.getClusterConnection();
        return (JedisCluster) redisClusterConnection.getNativeConnection();
    }

    public synchronized Object get(String key) {
        JedisCluster jedis = this.getJedis();
        byte[] value = jedis.get(key.getBytes());
        // A missing key yields null without attempting deserialization.
        return value == null ? null : SerializationUtils.deserializeSlightly(value);
    }

    //redis 的String类型
    public synchronized void put(String key, String value, int expire) {
        JedisCluster jedis = this.getJedis();
        // SET drops any earlier TTL, so expire 0 leaves the key without expiry, while expire 30
        // removes it 30 seconds after this call.
        jedis.set(key.getBytes(), SerializationUtils.serializeSlightly(value));
        if (expire != 0) {
            jedis.expire(key.getBytes(), expire);
        }
    }

    //redis 的set类型
    public synchronized void putHasSet(String key, String value, int expire) {
        JedisCluster jedis = getJedis();
        jedis.sadd(key, value);
        // SADD keeps an existing TTL, and a non-zero expire restarts it on each add, so adding
        // every 10 s with expire 60 keeps the set alive.
        if (expire != 0) {
            jedis.expire(key, expire);
        }
    }

    //redis 的set类型
    public Set<String> getHasSet(String key) {
        JedisCluster jedis = getJedis();
        return jedis.smembers(key);
    }

    public void del(String key) {
        JedisCluster jedis = getJedis();
        jedis.del(key);
    }

    public synchronized void setValueExpireTimeAt(String key, Long expire) {
        JedisCluster jedis = this.getJedis();
        // expire is an absolute Unix time in seconds; 0 leaves the current expiry unchanged.
        if (expire != 0) {
            jedis.expireAt(key.getBytes(), expire);
        }
    }

}
