/*
 * Hands out a single shared MySQLDialect for any MyBatis configuration; the configuration argument
 * is not read.
 */
package com.elreno.feature.orm.dialect;

import org.apache.ibatis.session.Configuration;

/**
 * 方言工厂,目前只支持MySQL
 */
public class DialectFactory {

	/**
	 * Created once when the class loads and reused by every call.
	 */
	private static final Dialect MYSQL_DIALECT = new MySQLDialect();

	private DialectFactory() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * 根据mybatis配置获取方言
	 * @param configuration mybatis配置
	 * @return 方言
	 */
	public static Dialect buildDialect(Configuration configuration) {
		return MYSQL_DIALECT;
	}

}
