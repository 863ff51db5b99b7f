/*
 * Reads the list of tables whose columns need encryption from t_encry_table, then builds and logs
 * two JSON summaries. The first maps each wildcard table to every column the database reports for
 * it, and the second lists a "table:column" entry for each listed column. getEncryTables runs
 * first on the same Statement that init then reuses for the per-table column queries, so each
 * ResultSet is closed before the next query runs. The datasource must be set before init is
 * called; the cache service, version and app fields are only held through their accessors.
 */
package com.elreno.feature.orm.mybatis;

import com.alibaba.fastjson.JSON;
import com.elreno.common.cache.service.CacheService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataEncryInit {

	private static final Logger LOG = LoggerFactory.getLogger(DataEncryInit.class);
	private DataSource datasource;

	private CacheService cacheService;

	private String sysVersion;
	private String sysApp;
	

	public String getSysVersion() {
		return sysVersion;
	}

	public void setSysVersion(String sysVersion) {
		this.sysVersion = sysVersion;
	}

	public String getSysApp() {
		return sysApp;
	}

	public void setSysApp(String sysApp) {
		this.sysApp = sysApp;
	}

	public DataSource getDatasource() {
		return datasource;
	}

	public void setDatasource(DataSource datasource) {
		this.datasource = datasource;
	}

	public DataEncryInit() {
		LOG.info("DataEncryInit init");
	}

	/**
	 * Synchronized so two calls on this instance do not run their query sequences at once. Any
	 * failure, including an unset datasource, is logged and then rethrown to the caller.
	 */
	public synchronized void init() throws SQLException {

		// Only wildcard tables get an entry here; keys are table names, so a repeated name
		// replaces the earlier column list.
		Map<String, List<String>> tableColumnMapping = new HashMap<>();
		List<String> interceptorMapping = new LinkedList<>();
		try (Connection connection = datasource.getConnection();
				Statement statement = connection.createStatement();) {
			// 获取需要加解密的表列表
			List<EncryTable> columns = getEncryTables(statement);
			for (EncryTable table : columns) {
				// 如果是通配符模式的话，那么就去查询所有的列
				if (table.getIsWild() == 1) {
					// Wildcard tables (is_wild equal to 1) take their column names from the
					// database; the first column of SHOW COLUMNS output is the column name.
					try (ResultSet rs = statement.executeQuery("show columns from " + table.gettName());) {
						List<String> columnList = new ArrayList<>();
						tableColumnMapping.put(table.gettName(), columnList);
						while (rs.next()) {
							columnList.add(rs.getString(1));
						}

					}
				}
				// Runs for every table, wildcard or not; for example t_user with "name,phone"
				// yields "t_user:name" and "t_user:phone".
				for (String str : table.gettColumns()) {
					interceptorMapping.add(table.gettName() + ":" + str);
				}
			}
			String tableColumn = JSON.toJSONString(tableColumnMapping);
			String interceptorJson = JSON.toJSONString(interceptorMapping);
			LOG.info("tableColumnMapping:{},interceptorJson:{}", tableColumn, interceptorJson);
			
		} catch (Exception e) {
			LOG.error("init exception", e);
			throw e;
		}
	}

	/**
	 * 获取需要加解密的表列表
	 * 
	 * @param statement
	 * @return
	 * @throws SQLException
	 */
	private static List<EncryTable> getEncryTables( Statement statement)
			throws SQLException {
		List<EncryTable> columns = new ArrayList<>();
		try (ResultSet rs = statement
				.executeQuery("select t_name,t_columns,is_wild from t_encry_table");) {
			while (rs.next()) {
				EncryTable encryTable = new EncryTable();
				encryTable.settName(rs.getString(1));
				// The column list is split on commas with no trimming, so "a, b" gives "a" and "
				// b".
				String tColumn = rs.getString(2);
				String[] str = tColumn.split(",");
				// Copied into an ArrayList so the list can grow, unlike the fixed-size view that
				// Arrays.asList returns.
				List<String> columnList = new ArrayList<>(Arrays.asList(str));
				encryTable.settColumns(columnList);
				// getInt returns 0 for SQL NULL, which init treats as not wildcard.
				encryTable.setIsWild(rs.getInt(3));
				columns.add(encryTable);
			}
		}
		return columns;
	}

	public CacheService getCacheService() {
		return cacheService;
	}

	public void setCacheService(CacheService cacheService) {
		this.cacheService = cacheService;
	}

}
