/*
 * Builds MySQL paging and count SQL by wrapping the caller's SQL text.
 */
package com.elreno.feature.orm.dialect;

/**
 * MySQL方言: limit分页, 子查询统计总数
 */
public class MySQLDialect extends Dialect {

	@Override
	public String getLimitString(String sql, int start, int limit) {
		// start is a row offset, not a page number: start 20 with limit 10 appends " limit 20,10"
		// and returns rows 21 to 30.
		return sql + " limit " + start + "," + limit;
	}

	@Override
	public String getCountString(String sql) {
		// MySQL requires an alias on a derived table, hence tmp_count.
		return "select count(1) from (" + sql + ") tmp_count";
	}

}
