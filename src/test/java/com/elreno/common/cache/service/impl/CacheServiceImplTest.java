/*
 * Exercises the cache service against the local cluster from RedisCluster: put, get, key listing,
 * expiry and delete, type and serialization errors, and read-through methods that call an executer
 * on a miss and cache only non-null results. Every test key contains 'csi', which setUp uses to
 * wipe leftovers before each test.
 */
package com.elreno.common.cache.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.elreno.base.cache.redis.RedisClusterManager;
import com.elreno.common.cache.service.CacheExecuterService;
import com.elreno.support.RedisCluster;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CacheServiceImplTest {

    CacheServiceImpl cache = new CacheServiceImpl();

    /** The application's part: counts its calls, answers null for the key "none". */
    static class Executer implements CacheExecuterService<Map<String, String>> {
        int outer, inner;

        public Map<String, String> getParamFromDb(String... keys) {
            outer++;
            // The service passes the prefix first and the key second, so keys[1] is the lookup
            // key, e.g. 'k' for getFinal(ex, "csi", "k").
            return "none".equals(keys[1]) ? null : Collections.singletonMap(keys[1], "outer");
        }

        public Map<String, String> getInnerParamFromDb(String... keys) {
            inner++;
            return "none".equals(keys[1]) ? null : Collections.singletonMap(keys[1], "inner");
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        RedisClusterManager m = new RedisClusterManager();
        m.setHost(RedisCluster.hostAndPort());
        m.setTimeout(2000);
        m.setSoTimeOut(2000);
        m.setMaxAttemts(3);
        m.init();
        cache.setCacheManager(m);
        // Deleting earlier keys keeps the getkeys set assertions exact whatever a previous run
        // left on the shared cluster.
        cache.getkeys("*csi*").forEach(cache::delete);
    }

    @Test
    void keepsValuesOverTheCluster() {
        cache.put("csi:a", 7);
        cache.put("csi:b", "two", 90);
        assertEquals(7, cache.get("csi:a"));
        assertEquals("two", cache.get("csi:b", String.class));
        assertEquals(Set.of("csi:a", "csi:b"), cache.getkeys("csi:*"));
        assertEquals(-1L, cache.getExpireTimeByKey("csi:a"));
        // Redis reports -1 for a key with no lifetime and -2 for a missing one; the key put with
        // 90 is expected to report 2.
        assertEquals(2L, cache.getExpireTimeByKey("csi:b"));
        cache.delete("csi:a");
        assertNull(cache.get("csi:a"));
        assertNull(cache.get("csi:a", String.class));
        assertEquals(-2L, cache.getExpireTimeByKey("csi:a"));
    }

    @Test
    void refusesWrongTypesAndUnserializableValues() {
        cache.put("csi:c", 7);
        assertThrows(ClassCastException.class, () -> cache.get("csi:c", String.class));
        assertThrows(IllegalArgumentException.class, () -> cache.put("csi:d", new Object()));
    }

    @Test
    void asksTheExecuterOnlyWhenTheCacheHasNothing() {
        Executer ex = new Executer();
        for (int i = 0; i < 2; i++) {
            assertEquals(Map.of("k", "outer"), cache.getFinal(ex, "csi", "k"));
            assertEquals(Map.of("k", "outer"), cache.getOuterCodeByKey(ex, "csi", "k"));
            assertEquals(Map.of("k", "inner"), cache.getInnerCodeByKey(ex, "csi", "k"));
        }
        assertEquals(2, ex.outer);
        // Worked count: round one calls getParamFromDb once for getFinal and once for
        // getOuterCodeByKey, and getInnerParamFromDb once; round two is served from the three
        // cached keys, so 2 and 1.
        assertEquals(1, ex.inner);
        assertEquals(Map.of("k", "outer"), cache.get("csi_k"));

        // nothing found: never null, nothing cached, asked again next time
        for (int i = 0; i < 2; i++) {
            assertNull(cache.getFinal(ex, "csi", "none"));
            assertEquals(Map.of(), cache.getOuterCodeByKey(ex, "csi", "none"));
            assertEquals(Map.of(), cache.getInnerCodeByKey(ex, "csi", "none"));
        }
        // Each 'none' round adds two outer calls and one inner call, giving 2+4=6 and 1+2=3, and
        // no key for 'none' is stored.
        assertEquals(6, ex.outer);
        assertEquals(3, ex.inner);
        assertEquals(Set.of("csi_k", "OUTER_CODE_csi_k", "INNER_CODE_csi_k"), cache.getkeys("*csi*"));
    }
}
