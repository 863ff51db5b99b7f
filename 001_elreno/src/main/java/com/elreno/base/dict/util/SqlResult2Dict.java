/*
 * Turns the rows of a JDBC ResultSet into DictRecord objects, keyed by each row's primary-key
 * column, and can drop rows with a BeanShell filter expression. convert first rewrites the filter
 * with getFilter. For each row it calls evalFilter, which sees the ResultSet positioned on that
 * row. It then copies either all columns or only the configured property columns into a new
 * record. The interpreter shared through BeanShell holds the row under the variable res between
 * the set and eval calls.
 */
package com.elreno.base.dict.util;

import bsh.EvalError;

import com.elreno.base.dict.DictRecord;
import com.elreno.base.dict.config.DictConfig;
import com.elreno.base.dict.config.EntityConfig;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 结果集转换为数据字典
 * 
 * 
 */
public class SqlResult2Dict
{
	private static final Log log = LogFactory.getLog(SqlResult2Dict.class);

	private SqlResult2Dict()
	{
	}

	/**
	 * A null filter keeps every row; an evaluation error or a result that is not a Boolean drops
	 * the row instead of failing the conversion.
	 */
	private static boolean evalFilter(Object v, String filter)
	{
		if (filter == null)
			return true;

		Object obj;
		try
		{
			BeanShell.getInstance().set("res", v);
			obj = BeanShell.getInstance().eval(filter);

		}
		catch (EvalError evalError)
		{
			log.error("字典过滤表达式执行出错：" + filter, evalError);
			return false;
		}
		boolean result;
		if (obj instanceof Boolean)
		{
			result = ((Boolean) obj).booleanValue();

		}
		else
			result = false;

		return result;
	}

	/**
	 * Rewrites each {COLUMN} placeholder into a call on res; for example "{STATE}=='1'" splits
	 * into two pieces, so the loop runs twice: the first pass gives res.getString("STATE")=='1'
	 * and the second finds no brace and changes nothing.
	 */
	private static String getFilter(String filter)
	{
		if (filter == null)
			return filter;
		int n = filter.split("[{]").length;
		for (int i = 0; i < n; i++)
		{
			filter = filter.replaceFirst("[{]", "res.getString(\"");
			filter = filter.replaceFirst("[}]", "\")");
		}

		return filter;

	}

	/**
	 * 转换
	 * 
	 * @param resultSet
	 * @param filter
	 * @return
	 * @throws SQLException
	 */
	public static Map convert(EntityConfig entityConfig, ResultSet resultSet, DictConfig dictConfig,
			String filter) throws SQLException
	{
		// 需要保持顺序的HashMap
		Map map = new StaticOrderMap();
		String entname = entityConfig.getEntityname();

		Map ps = entityConfig.getProps();
		Set props = null;
		filter = getFilter(filter);
		if (filter != null)
			log.debug("在表[" + entname + "]应用过滤条件：" + filter);
		if (ps == null || ps.size() == 0)// 不存在则获取所有字段
		{
			DictRecord vo = null;
			ResultSetMetaData metaData = resultSet.getMetaData();
			int columnCount = metaData.getColumnCount();
			int cnt;
			String columnName;
			// 循环字段
			while (resultSet.next())
			{
				// The filter reads the row the ResultSet is currently on, so it runs after next()
				// and before any column is copied.
				if (evalFilter(resultSet, filter))
				{
					vo = new DictRecord(entname);
					for (cnt = 1; cnt <= columnCount; cnt++)
					{
						columnName = metaData.getColumnName(cnt);
						// In this branch the ID and content columns are matched case-insensitively
						// against the common names in dictConfig, not against entityConfig.
						if (dictConfig.getCommonPK().equalsIgnoreCase(columnName))// id、name字段赋值
						{
							vo.setDictID(resultSet.getString(columnName));
						}
						else if (dictConfig.getCommonCnt().equalsIgnoreCase(columnName))
						{
							vo.setDictContent(resultSet.getString(columnName));
						}
						// id、name字段也设置到属性中
						vo.setAttribute(columnName, resultSet.getString(columnName));
					}

					// The map key is read from the entity's pkname column, which can differ from
					// the column used for dictID; by the Map contract a repeated key replaces the
					// earlier record.
					map.put(resultSet.getString(entityConfig.getPkname()), vo);
				}
			}
		}
		else
		{
			DictRecord vo = null;
			// Only the keys of the props map are used, each as a column label for getString, so
			// every key must name a column of the result set or JDBC throws SQLException.
			props = ps.keySet();
			Iterator it = null;
			// 循环字段
			while (resultSet.next())
			{
				if (evalFilter(resultSet, filter))
				{
					vo = new DictRecord(entname);
					it = props.iterator();
					while (it.hasNext())
					{
						String propsName = (String) it.next();
						String columnValue = resultSet.getString(propsName);
						if (propsName.equalsIgnoreCase(entityConfig.getPkname()))// id、name字段赋值
						{
							vo.setDictID(columnValue);
						}
						else if (propsName.equalsIgnoreCase(entityConfig.getDescname()))
						{
							vo.setDictContent(columnValue);
						}

						// id、name字段也设置到属性中
						vo.setAttribute(propsName, columnValue);
					}

					map.put(resultSet.getString(entityConfig.getPkname()), vo);
				}
			}
		}

		return map;

	}

}
