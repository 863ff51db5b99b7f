/*
 * Drives RedisClusterManager against a live Redis cluster: plain and expiring writes, key listing,
 * TTL reporting, counters, set-if-absent, and the operations a cluster refuses. manager() builds,
 * initialises and clears a manager for each test. TTLs are checked within a five-second window, so
 * timing does not make the checks fail.
 */
package com.elreno.base.cache.redis;

import static org.junit.jupiter.api.Assertions.*;

import com.elreno.support.RedisCluster;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.exceptions.JedisClusterException;
import redis.clients.jedis.exceptions.JedisDataException;

class RedisClusterManagerTest {

    /**
     * The expire argument is the default TTL for writes made without one; every rcm:* key is
     * deleted after init, so each test starts empty.
     */
    static RedisClusterManager manager(int expire, String pwd) throws Exception {
        RedisClusterManager m = new RedisClusterManager();
        m.setHost(RedisCluster.hostAndPort());
        m.setTimeout(2000);
        m.setSoTimeOut(2000);
        m.setMaxAttemts(3);
        m.setExpire(expire);
        m.setPwd(pwd);
        m.init();
        m.keys("rcm:*").forEach(m::del);
        return m;
    }

    static byte[] b(String s) {
        return s.getBytes();
    }

    @Test
    void storesReadsListsAndDeletes() throws Exception {
        RedisClusterManager m = manager(0, null);
        m.set(b("rcm:a"), b("1"));
        m.set(b("rcm:b"), b("2"), 0);
        assertEquals("1", new String(m.get(b("rcm:a"))));
        assertEquals(Set.of("rcm:a", "rcm:b"), m.keys("rcm:*").stream().map(String::new).collect(Collectors.toSet()));
        // -1 marks a key with no expiry; after the delete, -2 marks a missing key.
        assertEquals(-1L, m.getExpireTimeByKey(b("rcm:a")));
        m.del(b("rcm:a"));
        assertNull(m.get(b("rcm:a")));
        assertEquals(-2L, m.getExpireTimeByKey(b("rcm:a")));
    }

    @Test
    void listsAKeyOnceThoughAReplicaHoldsItToo() throws Exception {
        // Written before the replica starts, and under rcr:* so manager() does not clear it.
        manager(0, null).set(b("rcr:a"), b("1"));
        try (AutoCloseable replica = RedisCluster.replica()) {
            RedisClusterManager m = manager(0, null);
            // The key must be counted once even though a replica node now holds a copy as well.
            assertEquals(1, m.keys("rcr:*").size());
            m.del(b("rcr:a"));
        }
    }

    @Test
    void expiresOnlyWhenAsked() throws Exception {
        RedisClusterManager m = manager(50, null);
        // No expiry is given, so the manager's default of 50 seconds applies.
        m.set(b("rcm:d"), b("x"));
        assertTtl(m, "rcm:d", 50);
        m.set(b("rcm:e"), b("x"), 200);
        assertTtl(m, "rcm:e", 200);
        m.setValueExpireTime(b("rcm:e"), 0);
        // A zero for either relative or absolute expiry leaves the 200-second TTL untouched.
        m.setValueExpireTimeAt(b("rcm:e"), 0L);
        assertTtl(m, "rcm:e", 200);
        m.setValueExpireTime(b("rcm:e"), 300);
        assertTtl(m, "rcm:e", 300);
        m.setValueExpireTimeAt(b("rcm:e"), System.currentTimeMillis() / 1000 + 400);
        assertTtl(m, "rcm:e", 400);
    }

    @Test
    void countsAndSetsOnce() throws Exception {
        RedisClusterManager m = manager(0, null);
        assertEquals(1L, m.incr(b("rcm:n")));
        // getIncr increments as well, so the count rises from 1 to 2; incrExpireTime then gives 3
        // and sets a 60-second TTL.
        assertEquals(2L, m.getIncr(b("rcm:n")));
        assertEquals(3L, m.incrExpireTime(b("rcm:n"), 60));
        assertTtl(m, "rcm:n", 60);
        assertTrue(m.setNx("rcm:lock", "1", 60L));
        // The second setNx fails and keeps the first value; the TTL comes from the first call.
        assertFalse(m.setNx("rcm:lock", "2", 60L));
        assertEquals("1", new String(m.get(b("rcm:lock"))));
        assertTtl(m, "rcm:lock", 60);
    }

    @Test
    void refusesWhatTheClusterCannotDo() throws Exception {
        RedisClusterManager m = manager(0, null);
        // Whole-database operations are not supported across a cluster and surface as
        // JedisClusterException.
        assertThrows(JedisClusterException.class, m::flushDB);
        assertThrows(JedisClusterException.class, m::dbSize);
        m.setHost("127.0.0.1:1");
        m.init();
        // After re-init on a host where nothing listens, get returns null instead of throwing.
        assertNull(m.get(b("rcm:a")));
        // the password is sent: this cluster has none
        assertThrows(JedisDataException.class, () -> manager(0, "secret"));
    }

    /**
     * Accepts a TTL in (max-5, max], which allows for seconds passing between the write and the
     * check.
     */
    static void assertTtl(RedisClusterManager m, String key, long max) {
        long ttl = m.getExpireTimeByKey(b(key));
        assertTrue(ttl > max - 5 && ttl <= max, key + " ttl " + ttl);
    }
}
