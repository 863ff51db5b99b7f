/*
 * Implements CacheManager over a Redis cluster, using a Jedis cluster client that init builds from
 * a comma-separated host list or that is injected through setJedisCluster. Every cache method
 * reaches the client through getJedisCluster, so init or the setter has to run first. Expiry is
 * optional throughout: a zero expire skips the EXPIRE call, and the expire field supplies the
 * default for the two-argument set. Commands with no cluster-wide form throw, while keys is
 * gathered node by node.
 */
package com.elreno.base.cache.redis;

import com.elreno.base.cache.CacheManager;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisClusterException;

/**
 * 使用redis实现缓存接口
 *
 */
public class RedisClusterManager implements CacheManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisClusterManager.class);

    private JedisCluster jedisCluster;

    private String host;//reids节点

    private int timeout;//连接超时的时间

    private String pwd;//密码

    private int soTimeOut;//响应超时时间

    private int maxAttemts;//最大重定向次数

    // 缓存时间
    private int expire = 0;

    public void init() {
        // The client is built only when none exists, so an injected client is kept and repeated
        // calls do nothing.
        if (jedisCluster == null) {
            String clusterNodes = this.host;// 集群节点
            // host is expected as "hostA:7000,hostB:7001"; an entry without a port, or with a
            // non-numeric port, throws while parsing.
            String[] cNodes = clusterNodes.split(",");
            // 分割出集群节点
            Set<HostAndPort> nodes = new HashSet<>();

            for (String node : cNodes) {
                String[] hp = node.split(":");
                nodes.add(new HostAndPort(hp[0], Integer.parseInt(hp[1])));
            }
            // A null or empty pwd selects the constructor without authentication.
            if (StringUtils.isNotEmpty(pwd)) {
                jedisCluster = new JedisCluster(nodes, timeout, soTimeOut, maxAttemts, pwd, new JedisPoolConfig());
            } else {
                jedisCluster = new JedisCluster(nodes, timeout, soTimeOut, maxAttemts, new JedisPoolConfig());
            }

        }
    }

    @Override
    public byte[] get(byte[] key) {
        return getJedisCluster().get(key);
    }

    @Override
    public byte[] set(byte[] key, byte[] value) {
        // Uses the expire field; with its default of 0 the key is stored without expiry.
        JedisCluster jdc = getJedisCluster();
        jdc.set(key, value);
        if (expire != 0) {
            jdc.expire(key, expire);
        }
        return value;
    }

    @Override
    public byte[] set(byte[] key, byte[] value, int expire) {
        // The parameter expire shadows the field, so the configured default plays no part here.
        JedisCluster jdc = getJedisCluster();
        jdc.set(key, value);
        if (expire != 0) {
            jdc.expire(key, expire);
        }
        return value;
    }

    @Override
    public void del(byte[] key) {
        getJedisCluster().del(key);
    }

    @Override
    public void flushDB() {
        // Always throws JedisClusterException, as dbSize does, so neither can be used against the
        // cluster.
        throw new JedisClusterException("No way to dispatch this command to Redis Cluster.");
    }

    @Override
    public Set<byte[]> keys(String pattern) {
        // jedisCluster 没有提供此方法,需要自己实现；按内容去重（主从节点上的同一个键只列一次）
        Set<byte[]> keys = new TreeSet<byte[]>((a, b) -> ByteBuffer.wrap(a).compareTo(ByteBuffer.wrap(b)));
        JedisCluster jdc = getJedisCluster();
        Map<String, JedisPool> clusterNodes = jdc.getClusterNodes();
        for (Map.Entry<String, JedisPool> entry : clusterNodes.entrySet()) {
            JedisPool jedisPool = clusterNodes.get(entry.getKey());
            // Each node's connection goes back to its pool when the block ends; a failing node is
            // logged and skipped, so the result can lack that node's keys.
            try (Jedis jedisConn = jedisPool.getResource()) {
                keys.addAll(jedisConn.keys(pattern.getBytes()));
            } catch (Exception ex) {
                // ignore and try next
                LOGGER.error("Getting keys error: {}", pattern, ex);
            }
        }
        return keys;
    }

    @Override
    public Long dbSize() {
        throw new JedisClusterException("No way to dispatch this command to Redis Cluster.");
    }

    @Override
    public void setValueExpireTime(byte[] key, int expire) {
        JedisCluster jc = getJedisCluster();
        if (expire != 0) {
            jc.expire(key, expire);
        }
    }

    @Override
    public Long getExpireTimeByKey(byte[] key) {
        // Returns the remaining seconds; Redis answers -1 for a key without expiry and -2 for a
        // missing key.
        return getJedisCluster().ttl(key);
    }

    @Override
    public Long incr(byte[] key) {
        return getJedisCluster().incr(key);
    }

    @Override
    public Long incrExpireTime(byte[] key, int expire) {
        JedisCluster jc = getJedisCluster();
        // Expiry is reset on every increment with no zero check: three calls within 10 s with
        // expire 60 return 1, 2 and 3, and the key lives 60 s after the last call.
        Long num = jc.incr(key);
        jc.expire(key, expire);
        return num;
    }

    @Override
    public Long getIncr(byte[] key) {
        // Has the same effect as incr: INCRBY 1 returns the new value, starting from 0 for a
        // missing key.
        return getJedisCluster().incrBy(key, 1L);
    }

    @Override
    public void setValueExpireTimeAt(byte[] key, Long expire) {
        // expire is a Unix timestamp in seconds; zero leaves the key's expiry unchanged.
        if (expire != 0) {
            getJedisCluster().expireAt(key, expire);
        }
    }

    @Override
    public boolean setNx(String key, String value, Long seconds) {
        // SET with NX and EX writes only when the key is absent and then replies "OK"; otherwise
        // the reply is null and this returns false. With two callers using the same key, the first
        // gets true and the second gets false until the seconds have passed.
        String nx = getJedisCluster().set(key, value, "NX", "EX", seconds);
        return !StringUtils.isEmpty(nx) && "OK".equals(nx);
    }

    public JedisCluster getJedisCluster() {
        return jedisCluster;
    }

    public void setJedisCluster(JedisCluster jedisCluster) {
        this.jedisCluster = jedisCluster;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getSoTimeOut() {
        return soTimeOut;
    }

    public void setSoTimeOut(int soTimeOut) {
        this.soTimeOut = soTimeOut;
    }

    public int getMaxAttemts() {
        return maxAttemts;
    }

    public void setMaxAttemts(int maxAttemts) {
        this.maxAttemts = maxAttemts;
    }

    public int getExpire() {
        return expire;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }
}
