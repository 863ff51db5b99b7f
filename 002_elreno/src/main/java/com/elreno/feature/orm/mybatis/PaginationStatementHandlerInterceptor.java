package com.elreno.feature.orm.mybatis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;

/**
 * 分页统计: 取mapper中声明的统计语句并执行总数查询
 */
public class PaginationStatementHandlerInterceptor {

	/**
	 * 统计语句id后缀: 查询语句id + Count, 如 selectUser 对应 selectUserCount
	 */
	public static final String COUNT_SUFFIX = "Count";

	/**
	 * 获取mapper中为该查询声明的统计sql
	 * @param mappedStatement 查询语句
	 * @param parameterHandler 查询的参数处理器
	 * @return 统计sql, 未声明时返回null
	 */
	public String getCount(MappedStatement mappedStatement, ParameterHandler parameterHandler) {
		Configuration configuration = mappedStatement.getConfiguration();
		String countId = mappedStatement.getId() + COUNT_SUFFIX;
		if (!configuration.hasStatement(countId)) {
			return null;
		}
		MappedStatement countStatement = configuration.getMappedStatement(countId);
		return countStatement.getBoundSql(parameterHandler.getParameterObject()).getSql();
	}

	/**
	 * 执行统计sql, 参数按查询的参数设置
	 * @param parameterHandler 查询的参数处理器
	 * @param connection 当前连接
	 * @param countSql 统计sql
	 * @return 总记录数
	 */
	public int getTotal(ParameterHandler parameterHandler, Connection connection, String countSql) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(countSql)) {
			parameterHandler.setParameters(ps);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}

}
