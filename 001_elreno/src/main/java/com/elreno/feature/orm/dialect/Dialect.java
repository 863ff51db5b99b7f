package com.elreno.feature.orm.dialect;

/**
 * Each database gets a subclass that wraps a plain query for paging and for counting rows.
 */
public abstract class Dialect {

	/**
	 * 获取分页语句
	 * @param sql 原始 SQL 语句
	 * @param start 从第start条开始
	 * @param limit 共limit页
	 * @return 分页sql
	 */
	public abstract String getLimitString(String sql, int start, int limit);

	/**
	 * 获取获取统计记录数语句
	 * @param sql 原始 SQL 语句
	 * @return 统计记录数sql
	 */
	public abstract String getCountString(String sql);

}
