/*
 * MyBatis plugin that decrypts values after a query's rows have been mapped to objects. Before the
 * query, a per-thread map of EnhanceColumn descriptions must be stored with
 * setSelectColumnMapping. intercept lets MyBatis build the result list and then works through each
 * row object. For every column marked needEncode, it decrypts the matching String property with
 * AesUtils and the configured key. That property can sit directly on the row, on a nested object
 * named by parentProperty, or on each element of a nested List. The thread-local map is removed in
 * a finally block after each intercepted call, so it must be set again before every query.
 */
package com.elreno.feature.orm.mybatis;

import com.alibaba.druid.util.StringUtils;
import com.elreno.feature.orm.mybatis.enchance.AesUtils;
import com.elreno.feature.orm.mybatis.enchance.EnhanceColumn;

import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.DefaultReflectorFactory;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.ReflectorFactory;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.property.PropertyTokenizer;
import org.apache.ibatis.reflection.wrapper.BeanWrapper;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;

/**
 * 增强,结果集拦截器
 */
@Intercepts({ @Signature(type = ResultSetHandler.class, method = "handleResultSets", args = { Statement.class }) })
public class ResultSetHandlerInterceptor implements Interceptor {

	// One mapping per thread; only the map's values are read here, so the keys are whatever the
	// setter's caller chose.
	private static final ThreadLocal<Map<String, EnhanceColumn>> SELECT_COLUMN_MAPPING = new ThreadLocal<>();

	public static final void setSelectColumnMapping(Map<String, EnhanceColumn> selectColumnMapping) {
		SELECT_COLUMN_MAPPING.set(selectColumnMapping);
	}

	public static final Map<String, EnhanceColumn> getSelectColumnMapping() {
		return SELECT_COLUMN_MAPPING.get();
	}

	public static final void deleteSelectColumnMapping() {
		SELECT_COLUMN_MAPPING.remove();
	}

	// Shared factories used to build MetaObject wrappers, which read and write bean properties by
	// name, including nested paths.
	private static final ObjectFactory DEFAULT_OBJECT_FACTORY = new DefaultObjectFactory();
	private static final ObjectWrapperFactory DEFAULT_OBJECT_WRAPPER_FACTORY = new DefaultObjectWrapperFactory();
	private static final ReflectorFactory REFLECTOR_FACTORY = new DefaultReflectorFactory();

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		Object dbObj = null;
		try {
			// The real result-set handling runs first; decryption then rewrites properties on the
			// mapped objects in place.
			dbObj = invocation.proceed();
			Map<String, EnhanceColumn> selectColumnMapping = getSelectColumnMapping();
			// With no mapping, or a result that is not a Collection, the result passes through
			// unchanged while the finally block still clears the mapping.
			if (selectColumnMapping == null || selectColumnMapping.isEmpty()
					|| !Collection.class.isInstance(dbObj)) {
				return dbObj;
			}
			Collection queryResults = (Collection) dbObj;
			Iterator<Object> resultSets = queryResults.iterator();
			while (resultSets.hasNext()) {
				// Fresh for each row: a table:column key already handled on this row is skipped,
				// so two mapping entries for one column do not decrypt the same value twice.
				Set<String> processedColumns = new HashSet<>();
				Object obj = resultSets.next();
				MetaObject metaReturnItem = MetaObject.forObject(obj, DEFAULT_OBJECT_FACTORY,
						DEFAULT_OBJECT_WRAPPER_FACTORY,
						REFLECTOR_FACTORY);
				Iterator<EnhanceColumn> columnIter = selectColumnMapping.values().iterator();
				while (columnIter.hasNext()) {
					EnhanceColumn enhanceColumn = columnIter.next();
					if (!enhanceColumn.isNeedEncode() || processedColumns.contains(enhanceColumn.uniqueKey())) {
						continue;
					}
					if (enhanceColumn.getParentProperty() != null) {
						MetaObject parentMetaObject = metaReturnItem
								.metaObjectForProperty(enhanceColumn.getParentProperty());
						// A parent declared as a Collection is cast to List, and each element is
						// reached by an index token such as "[0]", "[1]", then wrapped in its own
						// MetaObject.
						if (Collection.class.isAssignableFrom(enhanceColumn.getParentPropertyType())) {
							List d = (List) metaReturnItem.getValue(enhanceColumn.getParentProperty());
							BeanWrapper beanWrapper = new BeanWrapper(parentMetaObject, d);
							for (int i = 0; i < d.size(); i++) {
								String index = "[" + i + "]";
								Object children = beanWrapper.get(new PropertyTokenizer(index));
								MetaObject mi = MetaObject.forObject(children, DEFAULT_OBJECT_FACTORY,
										DEFAULT_OBJECT_WRAPPER_FACTORY,
										REFLECTOR_FACTORY);
								Object miValue = mi.getValue(enhanceColumn.getProperty());
								// Only String values are decrypted; null and non-String values
								// stay as they are, and strings without the cipher marker come
								// back unchanged from decrypt.
								if (miValue instanceof String) {
									mi.setValue(enhanceColumn.getProperty(), AesUtils
											.decrypt((String) miValue, AesUtils.getPrivateKey(null)));
								}
							}
						} else {
							// Single nested object: with parentProperty "address" and property
							// "city", this reads and rewrites address.city.
							Object fieldValue = parentMetaObject.getValue(enhanceColumn.getProperty());
                            processedColumns.add(enhanceColumn.uniqueKey());
							if (fieldValue instanceof String) {
								parentMetaObject.setValue(enhanceColumn.getProperty(), AesUtils
										.decrypt((String) fieldValue, AesUtils.getPrivateKey(null)));
							}
						}
					} else if (!StringUtils.isEmpty(enhanceColumn.getProperty())) {
						// Property directly on the row; entries with neither a parent property nor
						// a property name are not touched at all.
						Object fieldValue = metaReturnItem.getValue(enhanceColumn.getProperty());
						processedColumns.add(enhanceColumn.uniqueKey());
						if (fieldValue instanceof String) {
							metaReturnItem.setValue(enhanceColumn.getProperty(),
									AesUtils.decrypt((String) fieldValue, AesUtils.getPrivateKey(null)));
						}
					}
				}
			}

		} finally {
			// Runs on success and on failure, so the mapping set for this query does not carry
			// over to a later query on the same thread.
			deleteSelectColumnMapping();
		}
		return dbObj;
	}

	@Override
	public Object plugin(Object target) {
		// Only ResultSetHandler instances are proxied; every other MyBatis target is returned as
		// is.
		if (target instanceof ResultSetHandler) {
			return Plugin.wrap(target, this);
		} else {
			return target;
		}
	}

	@Override
	public void setProperties(Properties properties) {
	}

}
