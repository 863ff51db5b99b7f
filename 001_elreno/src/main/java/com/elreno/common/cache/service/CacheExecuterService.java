package com.elreno.common.cache.service;

/**
 * Passed to CacheService lookups such as getFinal to supply values from the database.
 */
public interface CacheExecuterService<T> {
	/**
	 * 精准缓存 外部商家编码 标准库,不对外输出
	 */
	T getParamFromDb(String... keys);
	
	/**
	 * 精准缓存 查询标准库表的内部代码
	 */
	T getInnerParamFromDb(String... keys);
	
}
