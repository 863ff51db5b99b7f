/*
 * Runs Redis2Server against a live Redis cluster through Spring Data's JedisConnectionFactory,
 * checking stored values, set members and the TTL the cluster reports. The two keys are deleted
 * first and again at the end, so reruns start from nothing.
 */
package com.elreno.base.cache.redis;

import static org.junit.jupiter.api.Assertions.*;

import com.elreno.support.RedisCluster;
import java.util.Collections;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

class Redis2ServerTest {

    @Test
    void storesThroughSpringClusterConnection() throws Exception {
        JedisConnectionFactory f = new JedisConnectionFactory(
                new RedisClusterConfiguration(Collections.singletonList(RedisCluster.hostAndPort())));
        f.afterPropertiesSet();
        Redis2Server s = new Redis2Server();
        s.setJedisConnectionFactory(f);
        s.del("r2s:v");
        s.del("r2s:s");

        // An expiry of 0 stores the value with no TTL, which Redis reports as -1.
        s.put("r2s:v", "hello", 0);
        assertEquals("hello", s.get("r2s:v"));
        assertEquals(-1L, f.getClusterConnection().ttl("r2s:v".getBytes()));
        s.put("r2s:v", "again", 100);
        assertEquals("again", s.get("r2s:v"));
        assertTrue(f.getClusterConnection().ttl("r2s:v".getBytes()) > 90);
        // An expire-at of 0 leaves the existing TTL as it was.
        s.setValueExpireTimeAt("r2s:v", 0L);
        assertTrue(f.getClusterConnection().ttl("r2s:v".getBytes()) > 90);
        // The expire-at time is in epoch seconds, here 300 seconds ahead.
        s.setValueExpireTimeAt("r2s:v", System.currentTimeMillis() / 1000 + 300);
        assertTrue(f.getClusterConnection().ttl("r2s:v".getBytes()) > 290);

        s.putHasSet("r2s:s", "a", 0);
        // The expiry given with the second member applies to the whole set.
        s.putHasSet("r2s:s", "b", 100);
        assertEquals(Set.of("a", "b"), s.getHasSet("r2s:s"));
        assertTrue(f.getClusterConnection().ttl("r2s:s".getBytes()) > 90);

        s.del("r2s:v");
        s.del("r2s:s");
        assertNull(s.get("r2s:v"));
        // A missing set reads as an empty set, not null.
        assertEquals(Set.of(), s.getHasSet("r2s:s"));
        f.destroy();
    }
}
