/*
 * Stores Java objects in a byte-keyed cache. Keys become UTF-8 bytes and values are serialized
 * with SerializeUtils before they reach the injected CacheManager; reads reverse both steps.
 * getFinal and the two code-map lookups read through the cache: they join the key parts with "_",
 * try the cache, and on a miss ask a CacheExecuterService, caching a non-null result with no
 * expiry. setCacheManager must be called before any other method.
 */
package com.elreno.common.cache.service.impl;

import com.elreno.base.cache.CacheManager;
import com.elreno.base.util.SerializeUtils;
import com.elreno.common.cache.service.CacheExecuterService;
import com.elreno.common.cache.service.CacheService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * 缓存服务实现：值序列化后经CacheManager存取
 */
public class CacheServiceImpl implements CacheService {

	/** 外部编码缓存键前缀 */
	private static final String OUTER_CODE_PREFIX = "OUTER_CODE_";

	/** 内部编码缓存键前缀 */
	private static final String INNER_CODE_PREFIX = "INNER_CODE_";

	/**
	 * Joins the parts of a composite key, so keys "A","B" give "A_B", or "OUTER_CODE_A_B" under
	 * the outer prefix.
	 */
	private static final String KEY_SEPARATOR = "_";

	private CacheManager cacheManager;

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	@Override
	public void put(String key, Object value) {
		cacheManager.set(toBytes(key), SerializeUtils.serialize(value));
	}

	/**
	 * 调用方传入的过期时间为秒
	 */
	@Override
	public void put(String key, Object value, int seconds) {
		cacheManager.set(toBytes(key), SerializeUtils.serialize(value), seconds);
	}

	@Override
	public Object get(String key) {
		byte[] value = cacheManager.get(toBytes(key));
		// A missing key yields null without calling the deserializer.
		return value == null ? null : SerializeUtils.deserialize(value);
	}

	@Override
	public <T> T get(String key, Class<T> type) {
		// Class.cast throws ClassCastException when the stored object has another type; a missing
		// key passes through as null.
		return type.cast(get(key));
	}

	@Override
	public void delete(String key) {
		cacheManager.del(toBytes(key));
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getFinal(CacheExecuterService<T> executer, String... keys) {
		String key = String.join(KEY_SEPARATOR, keys);
		T value = (T) get(key);
		// A null from the loader is never cached, so every later call for that key goes back to
		// the loader.
		if (value == null) {
			value = executer.getParamFromDb(keys);
			if (value != null) {
				put(key, value);
			}
		}
		return value;
	}

	@Override
	public Set<String> getkeys(String pattern) {
		Set<String> keys = new HashSet<>();
		for (byte[] key : cacheManager.keys(pattern)) {
			// Decoded as UTF-8 to match toBytes, so the names returned here can be passed back to
			// get and delete.
			keys.add(new String(key, StandardCharsets.UTF_8));
		}
		return keys;
	}

	/**
	 * 缓存中的剩余秒数换算为分钟（不足一分钟按一分钟）；-1(永久)、-2(不存在)原样返回
	 */
	@Override
	public Long getExpireTimeByKey(String key) {
		Long seconds = cacheManager.getExpireTimeByKey(toBytes(key));
		// Null and every non-positive value come back unchanged, including 0, which is not
		// converted to minutes.
		if (seconds == null || seconds <= 0) {
			return seconds;
		}
		// Rounds up to whole minutes: 61 seconds gives (61+59)/60 = 2, and 60 gives exactly 1.
		return (seconds + 59) / 60;
	}

	@Override
	public Map<String, String> getOuterCodeByKey(CacheExecuterService<Map<String, String>> executer, String... keys) {
		// The two lookups differ only in prefix and loader, so the same keys keep separate outer
		// and inner maps in the cache.
		return getCodeMap(OUTER_CODE_PREFIX, executer::getParamFromDb, keys);
	}

	@Override
	public Map<String, String> getInnerCodeByKey(CacheExecuterService<Map<String, String>> executer, String... keys) {
		return getCodeMap(INNER_CODE_PREFIX, executer::getInnerParamFromDb, keys);
	}

	/**
	 * 先取缓存，没有时从库中查并放入缓存；查不到时返回空Map
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> getCodeMap(String prefix, Function<String[], Map<String, String>> fromDb, String... keys) {
		String key = prefix + String.join(KEY_SEPARATOR, keys);
		Map<String, String> codeMap = (Map<String, String>) get(key);
		if (codeMap == null) {
			codeMap = fromDb.apply(keys);
			if (codeMap == null) {
				// The empty map is returned but not stored, so a code with no row is looked up in
				// the database again on the next call.
				return new HashMap<>();
			}
			put(key, codeMap);
		}
		return codeMap;
	}

	private static byte[] toBytes(String key) {
		return key.getBytes(StandardCharsets.UTF_8);
	}

}
