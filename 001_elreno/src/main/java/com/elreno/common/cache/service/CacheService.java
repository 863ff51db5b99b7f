/*
 * Key-value cache contract with optional expiry in seconds, typed reads and key lookup by pattern.
 * It also has reads that take a CacheExecuterService to produce a value from key parts.
 */
package com.elreno.common.cache.service;

import java.util.Map;
import java.util.Set;

public interface CacheService {

	void put(String key, Object value);
	
	void put(String key, Object value, int seconds);
	
	Object get(String key);
	
	<T> T get(String key, Class<T> type);
	
	void delete(String key);
	
	<T> T getFinal(CacheExecuterService<T> executer, String... keys);
	
	Set<String> getkeys(String pattern);
	
	/**
	 * 根据key获取过期时间
	 * @param key 键
	 * @return 大于0:剩余时间(分钟);0:已过期;-1:永久
	 */
	Long getExpireTimeByKey(String key);
	
	Map<String, String> getOuterCodeByKey(CacheExecuterService<Map<String, String>> executer, String... keys);

	Map<String, String> getInnerCodeByKey(CacheExecuterService<Map<String, String>> executer, String... keys);
	

}
