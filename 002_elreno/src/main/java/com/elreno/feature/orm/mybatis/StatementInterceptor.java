/*
 * Encrypts selected SQL parameters and adds physical paging for MyBatis statements, working as a
 * plugin on StatementHandler. At startup afterPropertiesSet reads t_encry_table through the
 * DataSource and fills shared lists of table names and "table:column" keys, plus full column lists
 * for wildcard tables. On parameterize, statmentObject parses the bound SQL with Druid's MySQL
 * parser, and fetchParams lines up each placeholder with a column and a parameter mapping.
 * Parameters of listed columns are then encrypted in place, the statement is bound, and the values
 * are decrypted back in a finally block. For selects it also builds a column-to-property map that
 * goes to ResultSetHandlerInterceptor. On prepare with a Page row bounds it runs a count query
 * with encrypted parameters and rewrites the SQL with the dialect's limit clause; setDataSource
 * must be called before afterPropertiesSet.
 */
package com.elreno.feature.orm.mybatis;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlInsertStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlUpdateStatement;
import com.alibaba.druid.sql.parser.SQLParserFeature;
import com.alibaba.druid.stat.TableStat;
import com.alibaba.druid.util.JdbcConstants;
import com.elreno.feature.orm.dialect.Dialect;
import com.elreno.feature.orm.dialect.DialectFactory;
import com.elreno.feature.orm.mybatis.enchance.AesUtils;
import com.elreno.feature.orm.mybatis.enchance.EnhanceColumn;
import com.elreno.feature.orm.mybatis.sql.NewMysqlSchemaStatVisitor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.DefaultReflectorFactory;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.ReflectorFactory;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * MyBatis routes only these two StatementHandler methods here, and intercept tells them apart by
 * method name. An executor calls prepare before parameterize. The paging rewrite in prepare
 * changes the same BoundSql, so parameterize later parses the paged SQL.
 */
@Intercepts({
        @Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}),
        @Signature(type = StatementHandler.class, method = "parameterize", args = Statement.class),})
public class StatementInterceptor implements Interceptor, InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatementInterceptor.class);
    // Read once at class load, so a log level changed at runtime does not switch the debug-buffer
    // building on or off.
    public static final boolean IS_DEBUG = LOGGER.isDebugEnabled();

    // These factories back every MetaObject built here, which reads and writes handler internals
    // through paths such as "delegate.rowBounds" and "parameterObject".
    private static final ObjectFactory DEFAULT_OBJECT_FACTORY = new DefaultObjectFactory();
    private static final ObjectWrapperFactory DEFAULT_OBJECT_WRAPPER_FACTORY = new DefaultObjectWrapperFactory();
    private static final ReflectorFactory REFLECTOR_FACTORY = new DefaultReflectorFactory();

    // Holds keys shaped like table:column, for example user:password. Each key is compared
    // case-insensitively with table + ":" + column taken from the parsed SQL. It is static, so
    // every instance appends to and reads the same list.
    private final static List<String> interceptorMapping = new LinkedList<>();//["user:password","oauth:client_secret"]
    // Separator text used only in the debug buffer between a condition name and its position.
    public static final String INDEX = "], index [";
    // Name of the ParameterHandler field that holds the mapper argument; it is read and replaced
    // through MetaObject.
    public static final String PARAMETER_OBJECT = "parameterObject";

    // Maps a table name to all of its column names. It is filled only for config rows with is_wild
    // = 1, and a select "*" on that table is expanded into these columns.
    private final Map<String, List<String>> tableColumnMapping = new HashMap<>();//没有明确指定查询字段的表
    // Table names from the config table. A statement that touches none of them returns an empty
    // parameter list, so nothing in it is encrypted.
    private static final List<String> interceptorTable = new LinkedList<>();//["user","oauth"]

    // Source of the startup connection; it must be injected before afterPropertiesSet runs.
    private DataSource dataSource;

    // Spring calls this after injection. It loads the encryption config once per instance and
    // appends it to the shared static lists.
    public void afterPropertiesSet() throws Exception {
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement();) {
            // Each entry carries a table name, its comma-split column list and the is_wild flag.
            List<EncryTable> columns = getEncryTableList(stmt);
            for (EncryTable table : columns) {
                // Only a flag of exactly 1 triggers the column listing; other values register the
                // table and its keys only.
                if (table.getIsWild() == 1) {
                    // "show columns" is MySQL syntax, and column 1 of its result is the column
                    // name. The table name is concatenated straight into the statement text.
                    try (ResultSet rs = stmt.executeQuery("show columns from " + table.gettName())) {
                        List columnList = new ArrayList<>();
                        // The list is registered before any rows are read; the same object is
                        // filled by the loop below, so the map sees every name.
                        tableColumnMapping.put(table.gettName(), columnList);
                        while (rs.next()) {
                            //表的全部字段名
                            columnList.add(rs.getString(1));
                        }
                    }
                }
                // Every config row registers its table, whether wildcard or not.
                interceptorTable.add(table.gettName());
                for (String column : table.gettColumns()) {
                    // For example, a row with t_name user and t_columns "password,phone" yields
                    // user:password and user:phone.
                    interceptorMapping.add(table.gettName() + ":" + column);
                }
            }
        } catch (Exception e) {
            // The exception is rethrown after logging, so a failure here aborts bean
            // initialisation rather than running without encryption keys.
            LOGGER.error("获取加密字段失败", e);
            throw e;
        }
    }

    /**
     * 获取T_ENCRY_TABLE表数据
     *
     * @param stmt sql执行器
     * @return 数据库中所有可加密的字段
     */
    private List<EncryTable> getEncryTableList(Statement stmt) throws SQLException {
        // Builds one EncryTable per config row, in the order the rows come back.
        List<EncryTable> columns = new ArrayList<>();
        try (ResultSet rs = stmt.executeQuery("select t_name,t_columns,is_wild from t_encry_table")) {
            while (rs.next()) {
                EncryTable encryTable = new EncryTable();
                encryTable.settName(rs.getString(1));
                String tColumn = rs.getString(2);
                // Values are split on commas with no trimming, so "a, b" gives "a" and " b", and a
                // key built from " b" has to match exactly, apart from case.
                String[] columnNames = tColumn.split(",");
                List<String> columnList = new ArrayList<>(Arrays.asList(columnNames));
                encryTable.settColumns(columnList);
                // is_wild is read as an int; afterPropertiesSet treats only 1 as a wildcard table.
                encryTable.setIsWild(rs.getInt(3));
                columns.add(encryTable);
            }
        }
        return columns;
    }

    // Dispatches on method name. Anything else reaching the interceptor is passed straight on.
    public Object intercept(Invocation invocation) throws Throwable {
        final Object target = invocation.getTarget();
        if (target instanceof StatementHandler && "parameterize".equals(invocation.getMethod().getName())) {
            return statmentProcess(invocation);
        }

        if (target instanceof StatementHandler && "prepare".equals(invocation.getMethod().getName())) {
            return pageination(target, invocation);
        }
        // 其他情况直接执行
        return invocation.proceed();
    }

    // Applies physical paging when the row bounds are a Page. The count query runs on the prepare
    // connection before the main statement is prepared.
    private Object pageination(Object target, Invocation invocation) throws Exception {
        final StatementHandler statementHandler = (StatementHandler) target;
        final ParameterHandler parameterHandler = statementHandler.getParameterHandler();//参数处理器
        final BoundSql boundSql = statementHandler.getBoundSql();//boundSql表示增强后的sql语句
        final MetaObject metaStatementHandler = MetaObject.forObject(statementHandler, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);
        // The row bounds live on the wrapped handler, so they are read through the "delegate."
        // path.
        final RowBounds rowBounds = (RowBounds) metaStatementHandler.getValue("delegate.rowBounds");

        //这里判断分页逻辑
        if (rowBounds == null || rowBounds == RowBounds.DEFAULT) {
            return invocation.proceed();
        }
        //获取SQL配置项
        Configuration configuration = (Configuration) metaStatementHandler.getValue("delegate.configuration");
        MappedStatement mappedStatement = (MappedStatement) metaStatementHandler.getValue("delegate.mappedStatement");

        // The dialect supplies both the fallback count SQL and the limit clause.
        final Dialect dialect = DialectFactory.buildDialect(configuration);
        // Taken before any rewrite, so both the count query and the limit rewrite start from the
        // mapper's own SQL.
        final String originalSql = (String) metaStatementHandler.getValue("delegate.boundSql.sql");
        Page<?> page = (Page<?>) rowBounds;
        final int offset = page.getOffset();
        final int limit = page.getLimit();
        // 判断分页
        if (-1 < offset && -1 < limit) {
            PaginationStatementHandlerInterceptor ins = new PaginationStatementHandlerInterceptor();
            // The count SQL comes first from PaginationStatementHandlerInterceptor.getCount; the
            // dialect builds one from the original SQL only when that returns null.
            String countSQL = ins.getCount(mappedStatement, parameterHandler);
            if (countSQL == null) {
                countSQL = dialect.getCountString(originalSql);
            }

            // prepare(Connection, Integer) receives the connection as its first argument, and the
            // count query runs on it.
            Connection connection = (Connection) invocation.getArgs()[0];
            StringBuilder debug = new StringBuilder();
            MetaObject paramHandlerMetaObject = MetaObject.forObject(parameterHandler, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);
            Object paramObject = paramHandlerMetaObject.getValue(PARAMETER_OBJECT);
            MetaObject param = MetaObject.forObject(paramObject, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);

            //加密参数
            List<EnhanceColumn> paramList = statmentObject(statementHandler, paramObject, paramHandlerMetaObject, param, debug);

            int total;
            try {
                total = ins.getTotal(parameterHandler, connection, countSQL);
            } finally {
                if (!CollectionUtils.isEmpty(paramList)) {
                    decodeInputParams(debug, paramList, paramHandlerMetaObject, paramObject, param);
                }
            }
            // The total is stored on the Page object that the caller passed in as row bounds.
            page.setTotalCount(total);
            // Wraps the original SQL with the dialect's limit clause, using the page's offset and
            // limit.
            final String pageSql = dialect.getLimitString(originalSql, page.getOffset(), page.getLimit());
            // 重写SQL
            metaStatementHandler.setValue("delegate.boundSql.sql", pageSql);
        }
        // 采用物理分页后，将rowBounds重置
        // 偏移量
        metaStatementHandler.setValue("delegate.rowBounds.offset", 0);
        // 限制查询返回行数
        metaStatementHandler.setValue("delegate.rowBounds.limit", Integer.MAX_VALUE);
        // boundSql is the same object whose sql was replaced above, so the rewritten SQL is
        // logged.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("分页SQL : {}", boundSql.getSql());
        }
        return invocation.proceed();
    }

    // Encrypts the listed parameters, lets MyBatis bind them, and then decrypts them so the
    // caller's parameter object holds plaintext again.
    private Object statmentProcess(Invocation invocation) throws InvocationTargetException, IllegalAccessException {
        StringBuilder debug = new StringBuilder();
        try {
            final StatementHandler statementHandler = (StatementHandler) invocation.getTarget();
            final ParameterHandler parameterHandler = statementHandler.getParameterHandler();//参数处理器
            // The ParameterHandler is wrapped so its parameterObject field can be replaced when
            // the whole argument is a single String.
            MetaObject paramHandlerMetaObject = MetaObject.forObject(parameterHandler, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);
            Object paramObject = paramHandlerMetaObject.getValue(PARAMETER_OBJECT);
            MetaObject param = MetaObject.forObject(paramObject, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);

            //加密参数
            List<EnhanceColumn> paramList = statmentObject(statementHandler, paramObject, paramHandlerMetaObject, param, debug);

            try {
                // The real parameterize runs here and binds the encrypted values to the JDBC
                // statement.
                return invocation.proceed();
            } finally {
                if (!CollectionUtils.isEmpty(paramList)) {
                    // The finally block restores plaintext even when binding throws. An empty list
                    // means nothing was encrypted.
                    decodeInputParams(debug, paramList, paramHandlerMetaObject, paramObject, param);
                }
            }
        } finally {
            // The outer finally only marks the end of processing in the log.
            LOGGER.debug("statmentProcess end");
        }
    }

    // Returns the placeholders of the statement as EnhanceColumns and encrypts those of listed
    // columns in the parameter object. It returns an empty list when the SQL is not a single
    // statement or touches no listed table.
    private List<EnhanceColumn> statmentObject(StatementHandler statementHandler, Object paramObject, MetaObject paramHandlerMetaObject, MetaObject param, StringBuilder debug) throws InvocationTargetException, IllegalAccessException {
        List<ParameterMapping> parameterMappingList = statementHandler.getBoundSql().getParameterMappings();
        String originSQL = statementHandler.getBoundSql().getSql();
        MetaObject.forObject(statementHandler, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);

        // The SQL is always parsed as MySQL here, whatever dialect the paging side uses.
        String dbType = JdbcConstants.MYSQL.name();
        List<SQLStatement> stmtList = SQLUtils.parseStatements(originSQL, dbType, SQLParserFeature.KeepNameQuotes);
        List<EnhanceColumn> paramColumnList = new ArrayList<>();
        // The mapped statement is used for its command type, which gives the delete flag, and
        // later for result maps.
        MetaObject metaObject = SystemMetaObject.forObject(statementHandler);
        MappedStatement mappedStatement = (MappedStatement) metaObject.getValue("delegate.mappedStatement");
        SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
        boolean isSelectSql;
        // Only single-statement SQL is processed; zero or several parsed statements leave every
        // parameter as it is.
        if (stmtList.size() != 1) {
            return paramColumnList;
        } else {
            SQLStatement sqlstmt = stmtList.get(0);
            if (IS_DEBUG) {
                debug.append("\n/**\n").append(" * execute sql \n").append(" **/\n");
                debug.append(sqlstmt.toLowerCaseString()).append("\n");
                debug.append("paramMapping:[");
                for (ParameterMapping paramMapping : parameterMappingList) {
                    debug.append("\n\t{name:").append(paramMapping.getProperty()).append(",mode:").append(paramMapping.getMode()).append("}");
                }
                debug.append("\n]\n");
            }

            boolean isUpdateSql;
            boolean isInsertSql;
            // The three checks cannot overlap: update is tested first, then select, then insert.
            // Delete is taken from the MyBatis command type further down instead.
            isUpdateSql = MySqlUpdateStatement.class.isInstance(sqlstmt);
            isSelectSql = isUpdateSql ? false : SQLSelectStatement.class.isInstance(sqlstmt);
            isInsertSql = isUpdateSql || isSelectSql ? false : MySqlInsertStatement.class.isInstance(sqlstmt);

            // The visitor collects the tables, columns and where conditions that fetchParams and
            // the select mapping read.
            NewMysqlSchemaStatVisitor visitor = new NewMysqlSchemaStatVisitor();
            sqlstmt.accept(visitor);

            Map<TableStat.Name, TableStat> tables = visitor.getTables();
            List<String> resTableList = new ArrayList<>();
            // Table names are compared case-insensitively. The name is kept as it appears in the
            // SQL.
            for (Map.Entry<TableStat.Name, TableStat> nameTableStatEntry : tables.entrySet()) {
                interceptorTable.stream().forEach(e -> {
                    if (e.equalsIgnoreCase(nameTableStatEntry.getKey().getName())) {
                        resTableList.add(nameTableStatEntry.getKey().getName());
                    }
                });
            }

            // No listed table means no column in the statement can need encryption, so the rest is
            // skipped.
            if (CollectionUtils.isEmpty(resTableList)) {
                return paramColumnList;
            }
            boolean isDeleteSql = SqlCommandType.DELETE == sqlCommandType;
            // Array order is select, insert, update, delete. fetchParams reads only the insert and
            // update entries.
            List<EnhanceColumn> paramList = fetchParams(sqlstmt, parameterMappingList, visitor, debug, new Boolean[]{isSelectSql, isInsertSql, isUpdateSql, isDeleteSql});
            // Rewrapped over the same parameter object, so writes through this wrapper are visible
            // through the caller's wrapper too.
            param = MetaObject.forObject(paramObject, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);

            if (IS_DEBUG) {
                debug.append("paramColumnList:[\n");
                for (EnhanceColumn paramColumn : paramList) {
                    debug.append("\t{table:").append(paramColumn.getTable()).append(",column:").append(paramColumn.getColumn()).append(",enchance:").append(paramColumn.isNeedEncode()).append("}\n");
                }
                debug.append("]\n");
            }

            //加密参数
            encodeInputParams(debug, paramList, paramHandlerMetaObject, paramObject, param);
            //foreach的简单值按绑定的参数设置，绑定值换为加密后的列表元素
            for (EnhanceColumn column : paramList) {
                // Only foreach simple elements qualify, such as property list[3] from mapping
                // __frch_item_3. The encrypted list element is copied into that additional
                // parameter, which is the name the bound SQL reads.
                if (column.isNeedEncode() && column.getProperty().startsWith("list[") && column.getProperty().endsWith("]")) {
                    statementHandler.getBoundSql().setAdditionalParameter(
                            parameterMappingList.get(column.getParamIndex()).getProperty(), param.getValue(column.getProperty()));
                }
            }
            //处理select字段
            extractAndEnhanceSelectItems(sqlstmt, debug, mappedStatement, isSelectSql, visitor.getColumns().iterator());

            return paramList;
        }
    }

    // Undoes encodeInputParams for every column flagged for encoding.
    private void decodeInputParams(StringBuilder debug, List<EnhanceColumn> paramList, MetaObject paramHandlerMetaObject, Object paramObject, MetaObject param) {
        for (int i = 0; i < paramList.size(); i++) {
            EnhanceColumn enhanceColumn = paramList.get(i);
            if (enhanceColumn.isNeedEncode()) {
                Class<?> javaType = enhanceColumn.getPropertyType();
                if (IS_DEBUG) {
                    debug.append("extract javaType: param[").append(enhanceColumn.getFullName()).append("], ") //
                            .append("javaType[").append(javaType.getClass().getName()).append("\n"); //
                }
                // This is the same test as in encoding, so each column takes the same path it took
                // when it was encrypted.
                boolean isPrimitiveProcess = javaType.isPrimitive();
                if (!isPrimitiveProcess && paramObject != null) {
                    isPrimitiveProcess = paramObject.getClass().isPrimitive() || paramObject.getClass() == String.class;
                }
                // Property values on a bean or map are decrypted in place; a whole-argument value
                // is restored instead, in the else branch.
                if (!isPrimitiveProcess) {
                    Object ecolValue = null;
                    if (isPrimitiveProcess) {
                        ecolValue = paramObject;
                    } else {
                        ecolValue = param.getValue(enhanceColumn.getProperty());
                    }

                    Object originValue = ecolValue;
                    // Spring's isEmpty(Object) is true for null and "". Such values were not
                    // encrypted, so they are left alone.
                    if (!StringUtils.isEmpty(ecolValue)) {
                        // Uses the same key source as encryption, so the ciphertext written before
                        // binding turns back into the original text.
                        ecolValue = AesUtils.decrypt(ecolValue.toString(), AesUtils.getPrivateKey(null));
                        param.setValue(enhanceColumn.getProperty(), ecolValue);
                    }
                    if (IS_DEBUG) {
                        debug.append("param[").append(enhanceColumn.getColumn()).append("], ") //
                                .append("originValue[").append(originValue); //
                        debug.append("], decode value[").append(ecolValue).append("], class[").append(javaType.getName()) //
                                .append("], isPrimitive[").append(isPrimitiveProcess).append("]\n");
                    }
                } else {
                    // Encoding replaced the handler's parameterObject with ciphertext. Putting
                    // back the original reference held by the caller undoes that without any
                    // decryption.
                    paramHandlerMetaObject.setValue(PARAMETER_OBJECT, paramObject);
                }
            }
        }
    }

    // Encrypts every flagged placeholder value. The value is taken from the whole parameter object
    // or from the column's property path.
    private void encodeInputParams(StringBuilder debug, List<EnhanceColumn> paramList, MetaObject paramHandlerMetaObject, Object paramObject, MetaObject param) {
        for (int i = 0; i < paramList.size(); i++) {
            EnhanceColumn enhanceColumn = paramList.get(i);
            if (enhanceColumn.isNeedEncode()) {
                Class<?> javaType = enhanceColumn.getPropertyType();
                if (IS_DEBUG) {
                    debug.append("extract javaType: param[").append(enhanceColumn.getFullName()).append("], ") //
                            .append("javaType[").append(javaType.getClass().getName()).append("\n"); //
                }

                // A single String argument, or a mapping whose Java type is primitive, makes the
                // whole parameter object the value to encrypt.
                boolean isPrimitiveProcess = javaType.isPrimitive();
                if (!isPrimitiveProcess && paramObject != null) {
                    isPrimitiveProcess = paramObject.getClass().isPrimitive() || paramObject.getClass() == String.class;
                }

                Object ecolValue = null;
                if (isPrimitiveProcess) {
                    ecolValue = paramObject;
                } else {
                    // Otherwise the value is read by property path, such as name, list[0] or
                    // list[1].phone, from the bean or the map MyBatis built.
                    ecolValue = param.getValue(enhanceColumn.getProperty());
                }

                Object originValue = ecolValue;
                // Null and empty values skip encryption. Any other value is encrypted from its
                // toString, so a number also becomes an encrypted string.
                if (!StringUtils.isEmpty(ecolValue)) {
                    if (isPrimitiveProcess) {
                        ecolValue = AesUtils.encrypt(ecolValue.toString(), AesUtils.getPrivateKey(null));
                        // The handler's parameterObject field is replaced while the caller's own
                        // reference still holds the plaintext; decodeInputParams relies on that.
                        paramHandlerMetaObject.setValue(PARAMETER_OBJECT, ecolValue);
                    } else {
                        ecolValue = AesUtils.encrypt(ecolValue.toString(), AesUtils.getPrivateKey(null));
                        // The encrypted text is written back into the bean or map property that
                        // the placeholder reads.
                        param.setValue(enhanceColumn.getProperty(), ecolValue);
                    }
                }
                if (IS_DEBUG) {
                    debug.append("param[").append(enhanceColumn.getColumn()).append("], ") //
                            .append("originValue[").append(originValue); //
                    debug.append("], encode value[").append(ecolValue).append("], class[").append(javaType.getName()) //
                            .append("], isPrimitive[").append(isPrimitiveProcess).append("]\n");
                }
            }
        }
    }

    // Builds a case-insensitive map from selected column names and aliases to EnhanceColumns that
    // carry the Java property. It publishes the map through ResultSetHandlerInterceptor.
    // Non-select statements do nothing here.
    private void extractAndEnhanceSelectItems(SQLStatement sqlstmt, StringBuilder debug, MappedStatement mappedStatement, boolean isSelectSql, Iterator<TableStat.Column> columnIter) {
        // For example, "select a.pwd p, count(*) from user a" yields two select items: one
        // property expression and one function call.
        List<SQLSelectItem> columnAliasList = isSelectSql ? extractColumnAliasList(sqlstmt) : new ArrayList<>();
        if (isSelectSql) {
            int columnAliasOffset = 0;
            boolean camelCase = mappedStatement.getConfiguration().isMapUnderscoreToCamelCase();
            boolean mapOrType = true;
            // mapOrType is false when the first result map has no explicit mappings, that is, a
            // resultType mapping; it then adds the uppercase wildcard keys below.
            if (mappedStatement.getResultMaps().get(0).getResultMappings().isEmpty()) {
                mapOrType = false;
            }
            // The set gathers names of select items that are plain or table-qualified columns;
            // other expressions add a null name, which matches no visitor column.
            Set<String> validColumnSet = new HashSet<>();//过滤function
            List<EnhanceColumn> aliasList = new ArrayList<>();//过滤function
            for (SQLSelectItem selectItem : columnAliasList) {
                EnhanceColumn aliasColumn = new EnhanceColumn();
                aliasColumn.setAlias(selectItem.getAlias());
                String columnName = null;
                SQLExpr expr = selectItem.getExpr();
                if (expr instanceof SQLIdentifierExpr) {
                    columnName = ((SQLIdentifierExpr) expr).getName();
                    SQLTableSource sqlTableSource = ((SQLIdentifierExpr) expr).getResolvedTableSource();
                    // A column resolved to a subquery source is skipped entirely, so it gets no
                    // alias entry and no place in the set.
                    if (sqlTableSource instanceof SQLSubqueryTableSource) {
                        SQLSubqueryTableSource ex = (SQLSubqueryTableSource) sqlTableSource;
                        if (ex != null) {
                            continue;
                        }
                    } else {
                        SQLExprTableSource exprTableSource = (SQLExprTableSource) sqlTableSource;
                        if (exprTableSource != null) {
                            // getTableName(true) gives the normalised table name. The alias loop
                            // below compares it with the visitor's table name.
                            aliasColumn.setTable(exprTableSource.getTableName(true));
                            aliasColumn.setColumn(SQLUtils.normalize(columnName));
                        }
                    }
                } else if (expr instanceof SQLPropertyExpr) {
                    columnName = ((SQLPropertyExpr) expr).getName();
                    SQLTableSource sqlTableSource = ((SQLPropertyExpr) expr).getResolvedTableSource();
                    if (sqlTableSource instanceof SQLSubqueryTableSource) {
                        SQLSubqueryTableSource ex = (SQLSubqueryTableSource) sqlTableSource;
                        if (ex != null) {
                            continue;
                        }
                    } else {
                        SQLExprTableSource exprTableSource = (SQLExprTableSource) ((SQLPropertyExpr) expr).getResolvedTableSource();
                        if (exprTableSource != null) {
                            aliasColumn.setTable(exprTableSource.getTableName(true));
                            aliasColumn.setColumn(SQLUtils.normalize(columnName));
                        }
                    }
                }
                // Items that are not column expressions are still added with their alias and a
                // null table; the alias lookup below ignores them.
                aliasList.add(aliasColumn);
                validColumnSet.add(SQLUtils.normalize(columnName));
            }

            if (IS_DEBUG) {
                debug.append("validColumnSet:").append(validColumnSet).append("\n");
            }
            //顺带处理查询字段
            Map<String, EnhanceColumn> selectColumnMapping = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            while (columnIter.hasNext()) {
                TableStat.Column sqlColumn = columnIter.next();
                // Built from the visitor's table and column, for example user:password, and tested
                // against the configured keys.
                String key = sqlColumn.getTable() + ":" + sqlColumn.getName();
                // columnAliasOffset stays at 0, so this requires only a select-role column and at
                // least one select item.
                if (sqlColumn.isSelect() && columnAliasOffset < columnAliasList.size()) {
                    // A "*" on a wildcard table expands into every stored column of that table. On
                    // other tables it falls through and, lacking a select item named "*", is
                    // dropped.
                    if (sqlColumn.getName().equals("*")) {//未明确指定查询字段
                        List<String> tcolumns = tableColumnMapping.get(sqlColumn.getTable());
                        if (!CollectionUtils.isEmpty(tcolumns)) {
                            for (String tcolumn : tcolumns) {
                                EnhanceColumn ecolumn = new EnhanceColumn();
                                ecolumn.setTable(sqlColumn.getTable());
                                ecolumn.setColumn(tcolumn);
                                key = ecolumn.uniqueKey();
                                ecolumn.setNeedEncode(interceptorMapping.stream().anyMatch(key::equalsIgnoreCase));
                                selectColumnMapping.put(ecolumn.getColumn(), ecolumn);
                                if (!mapOrType) {//映射Map<String,Object>
                                    if (camelCase) {
                                        tcolumn = tcolumn.replace("_", "");
                                    }
                                    ecolumn.setWildCard(true);
                                    // For example, with camel case on, column user_name is also
                                    // stored as USERNAME and flagged wildCard, which lets field
                                    // userName match it in the uppercase lookup.
                                    selectColumnMapping.put(tcolumn.toUpperCase(Locale.ENGLISH), ecolumn);
                                }
                            }
                            // The expanded columns replace the "*" entry, so the checks below do
                            // not run for it.
                            continue;
                        }
                    }

                    // A column that appears only inside a function or outside the select list is
                    // not mapped.
                    if (!validColumnSet.contains(sqlColumn.getName())) {
                        continue;
                    }
                    EnhanceColumn ecolumn = new EnhanceColumn();
                    ecolumn.setTable(sqlColumn.getTable());
                    // The alias is copied from the select item with the same table and column,
                    // ignoring case; if several match, the last one wins.
                    aliasList.forEach(e -> {
                        if (e.getTable() != null) {
                            if (e.getTable().equalsIgnoreCase(sqlColumn.getTable()) && e.getColumn().equalsIgnoreCase(sqlColumn.getName())) {
                                ecolumn.setAlias(e.getAlias());
                            }
                        }
                    });
                    ecolumn.setColumn(sqlColumn.getName());
                    // The needEncode flag tells the result side which mapped properties hold
                    // ciphertext.
                    ecolumn.setNeedEncode(interceptorMapping.stream().anyMatch(key::equalsIgnoreCase));
                    selectColumnMapping.put(ecolumn.getColumn(), ecolumn);
                    if (ecolumn.getAlias() != null) {
                        String alias = ecolumn.getAlias();
                        if (camelCase) {
                            alias = alias.replace("_", "");
                        }
                        // The alias is stored under a second key, so for example alias pwd_hash
                        // with camel case on is also found as pwdhash by field pwdHash.
                        selectColumnMapping.put(alias, ecolumn);
                    }
                }
            }

            //根据返回值的resultMap确定字段对应的属性
            List<ResultMap> resultMapList = mappedStatement.getResultMaps();
            // A select that has no result maps cannot be mapped to properties, so it fails with
            // UnsupportedOperationException.
            if (resultMapList == null || resultMapList.isEmpty()) {
                throw new UnsupportedOperationException("未采集[" + mappedStatement.getId() + "] 查询结果的类型！" + sqlstmt.toString());
            }

            for (ResultMap resultMap : resultMapList) {
                List<ResultMapping> resultMappingList = resultMap.getResultMappings();
                if (resultMappingList.isEmpty()) {
                    Class<?> resultType = resultMap.getType();
                    if (resultType == null) {
                        throw new UnsupportedOperationException("未确认[" + mappedStatement.getId() + "] 查询结果的类型！" + sqlstmt.toString());
                    }
                    // For a Map result, the property is the alias; a column selected without an
                    // alias ends up with a null property.
                    if (Map.class.isAssignableFrom(resultType)) {//映射Map<String,Object>: 属性即列名(别名)
                        selectColumnMapping.values().forEach(column -> column.setProperty(column.getAlias()));
                        continue;
                    }
                    // Field names are matched against column and alias keys, first as they are and
                    // then uppercased. The uppercased hit is used only for wildcard-expanded
                    // columns.
                    List<Field> fieldList = getAllFields(resultType);
                    for (Field field : fieldList) {
                        String resultJavaProperty = field.getName();
                        EnhanceColumn column = selectColumnMapping.get(resultJavaProperty);
                        if (column == null) {
                            column = selectColumnMapping.get(resultJavaProperty.toUpperCase(Locale.ENGLISH));
                            if (column == null || !column.getWildCard()) {
                                continue;
                            }
                        }
                        column.setProperty(resultJavaProperty);
                    }
                } else {
                    for (ResultMapping resultMapping : resultMappingList) {
                        if (!StringUtils.isEmpty(resultMapping.getNestedResultMapId())) {
                            //这块得研究下嵌套对象的命名规则
                            try {
                                // Configuration.getResultMap throws IllegalArgumentException for
                                // an unknown id, and the catch below ignores it.
                                ResultMap nestedResultMap = mappedStatement.getConfiguration().getResultMap(resultMapping.getNestedResultMapId());
                                List<ResultMapping> nestedResultMappingList = nestedResultMap.getResultMappings();
                                for (ResultMapping nestedResultMapping : nestedResultMappingList) {
                                    // Nested columns are matched by the nested mapping's column
                                    // name. They record the parent property and its type, so the
                                    // value can be reached on the child object.
                                    EnhanceColumn column = selectColumnMapping.get(nestedResultMapping.getColumn());
                                    if (column != null) {
                                        column.setProperty(nestedResultMapping.getProperty());
                                        column.setParentProperty(resultMapping.getProperty());
                                        column.setParentPropertyType(resultMapping.getJavaType());
                                    }
                                }
                            } catch (IllegalArgumentException ex) {
                                // 嵌套resultMap不存在时忽略
                            }
                        } else {
                            // A plain result mapping links its column name to its property, for
                            // example column pwd to property password.
                            EnhanceColumn column = selectColumnMapping.get(resultMapping.getColumn());
                            if (column != null) {
                                column.setProperty(resultMapping.getProperty());
                            }
                        }
                    }
                }
            }
            // Hands the finished map to ResultSetHandlerInterceptor through its static setter.
            ResultSetHandlerInterceptor.setSelectColumnMapping(selectColumnMapping);
        }
    }


    // Collects declared fields, static ones included, from the class and at most four
    // superclasses. The counter allows five passes, for k from 0 to 4.
    private List<Field> getAllFields(Class<?> resultType) {
        List<Field> fieldList = new ArrayList<>();
        int k = 0;
        while (resultType != null && k++ <= 4) {
            fieldList.addAll(Arrays.asList(resultType.getDeclaredFields()));
            resultType = resultType.getSuperclass();
        }
        return fieldList;
    }

    // Returns the select list of the outer query. It takes the left side of a union and descends
    // one level when FROM is a subquery. For example, "select * from (select a, b from t union
    // select ...) x" yields a and b.
    private List<SQLSelectItem> extractColumnAliasList(SQLStatement sqlstmt) {
        SQLSelectQuery sqlSelectQuery = ((SQLSelectStatement) sqlstmt).getSelect().getQuery();
        if (SQLUnionQuery.class.isInstance(sqlSelectQuery)) {// union取左侧查询
            sqlSelectQuery = ((SQLUnionQuery) sqlSelectQuery).getLeft();
        }
        SQLTableSource sqlTableSource = ((MySqlSelectQueryBlock) sqlSelectQuery).getFrom();
        if (SQLSubqueryTableSource.class.isInstance(sqlTableSource)) {
            sqlSelectQuery = ((SQLSubqueryTableSource) sqlTableSource).getSelect().getQuery();
            if (SQLUnionQuery.class.isInstance(sqlSelectQuery)) {// union取左侧查询
                sqlSelectQuery = ((SQLUnionQuery) sqlSelectQuery).getLeft();
            }
        }
        List<SQLSelectItem> columnAliasList = ((MySqlSelectQueryBlock) sqlSelectQuery).getSelectList();
        return columnAliasList;
    }

    /**
     * 提取执行SQL中的参数(系统配置值)
     *
     * @param stmt                 SQL语句
     * @param parameterMappingList sql参数
     * @param visitor              SQLl访问者
     * @param debug                调试BUFF
     * @return 输入输出参数(字段列表)
     */
    private List<EnhanceColumn> fetchParams(SQLStatement stmt, List<ParameterMapping> parameterMappingList, NewMysqlSchemaStatVisitor visitor, StringBuilder debug, Boolean[] sqlTypes) {
        // Index 1 is the insert flag and index 2 the update flag; the select and delete entries
        // are not read here.
        boolean isInsertSQL = sqlTypes[1];
        boolean isUpdateSQL = sqlTypes[2];
        List<EnhanceColumn> paramColumnList = new ArrayList<>();
        // The paramIndex of each placeholder is its count so far. For "update user set name=?,
        // password=? where id=?", name gets 0, password 1, and the id condition below gets 2.
        if (isUpdateSQL) {
            List<SQLUpdateSetItem> updateItemList = ((MySqlUpdateStatement) stmt).getItems();
            for (int i = 0; i < updateItemList.size(); i++) {
                SQLUpdateSetItem setItem = updateItemList.get(i);
                String value = setItem.getValue().toString();
                // Only a SET value that prints exactly as "?" counts as a placeholder.
                if (value.equals("?")) {
                    EnhanceColumn column = new EnhanceColumn();
                    column.setColumn(setItem.getColumn().toString());
                    column.setTable(((MySqlUpdateStatement) stmt).getTableName().getSimpleName());
                    column.setNeedEncode(interceptorMapping.stream().anyMatch((column.getTable() + ":" + column.getColumn())::equalsIgnoreCase));
                    column.setParamIndex(paramColumnList.size());
                    ParameterMapping pm = parameterMappingList.get(column.getParamIndex());
                    column.setProperty(pm.getProperty());
                    column.setPropertyType(pm.getJavaType());
                    paramColumnList.add(column);
                }
            }
        } else if (isInsertSQL) {
            List<SQLExpr> insertColumns = ((MySqlInsertStatement) stmt).getColumns();
            List<SQLInsertStatement.ValuesClause> valuesClauseList = ((MySqlInsertStatement) stmt).getValuesList();
            for (int k = 0; k < valuesClauseList.size(); k++) {
                SQLInsertStatement.ValuesClause valuesClause = valuesClauseList.get(k);
                List<SQLExpr> insertValues = valuesClause.getValues();
                for (int i = 0; i < insertColumns.size(); i++) {
                    SQLExpr insertValue = insertValues.get(i);
                    if (insertValue.toString().equals("?")) {
                        // Column and value lists are paired by position within each VALUES row.
                        SQLIdentifierExpr insertColumn = (SQLIdentifierExpr) insertColumns.get(i);
                        EnhanceColumn column = new EnhanceColumn();
                        column.setColumn(insertColumn.getName());
                        column.setTable(((MySqlInsertStatement) stmt).getTableName().getSimpleName());
                        column.setValue(insertValue.toString());
                        column.setNeedEncode(interceptorMapping.stream().anyMatch((column.getTable() + ":" + column.getColumn())::equalsIgnoreCase));
                        column.setParamIndex(paramColumnList.size());
                        ParameterMapping pm = parameterMappingList.get(column.getParamIndex());
                        // foreach批量插入的参数映射为list下标属性
                        if (pm.getProperty().indexOf("__frch_item_") > -1) {
                            String property = "list["
                                    + pm.getProperty().substring("__frch_item_".length(), pm.getProperty().indexOf(".") > -1
                                            ? pm.getProperty().lastIndexOf(".") : pm.getProperty().length())
                                    + "]";
                            if (pm.getProperty().indexOf(".") > -1) {
                                property += "." + pm.getProperty().substring(pm.getProperty().lastIndexOf(".") + 1);
                            }
                            column.setProperty(property);
                        } else {
                            column.setProperty(pm.getProperty());
                        }

                        // The Java type of the mapping decides the whole-argument path in
                        // encodeInputParams.
                        column.setPropertyType(pm.getJavaType());
                        paramColumnList.add(column);
                    }
                }

            }
        }
        if (IS_DEBUG) {
            debug.append("-----------paramColumnList------------>").append(paramColumnList).append("\n");
        }
        // Conditions are filtered to those holding placeholders, in visitor order, so they can
        // follow the SET or VALUES placeholders in mapping order.
        List<TableStat.Condition> conditionList = visitor.getConditions();
        List<TableStat.Condition> filterdConditionList = new ArrayList<>();
        boolean skip = false;
        for (int i = 0; i < conditionList.size(); i++) {
            TableStat.Condition sqlCondition = conditionList.get(i);
            if (IS_DEBUG) {
                debug.append("----extract condition[").append(sqlCondition.getColumn().getFullName()).append(INDEX).append(i).append("],  value ").append(sqlCondition.getValues().toString()).append("\n");
            }
            // A condition without values arms skip. The next condition is then consumed here if it
            // also has no values; the previous one is kept when the operators match and the
            // columns differ. A condition with values falls through to normal handling.
            if (skip) {
                if (IS_DEBUG) {
                    debug.append("2sed skip condition[").append(sqlCondition.getColumn().getFullName()).append(INDEX).append(i).append("], value is ").append(sqlCondition.getValues()).append("\n");//
                }
                skip = false;
                if (sqlCondition.getValues().isEmpty()) {
                    TableStat.Condition preCondition = conditionList.get(i - 1);
                    if (preCondition.getOperator().equals(sqlCondition.getOperator()) && sqlCondition.getValues().isEmpty() && !preCondition.getColumn().getFullName().equals(sqlCondition.getColumn().getFullName())) {//相同条件过滤
                        filterdConditionList.add(preCondition);
                    }
                    continue;
                }else{
                    debug.append("this condition is not on");
                }
            }
            // A join condition without values compares two columns and binds no parameter.
            if (sqlCondition.getColumn().isJoin() && sqlCondition.getValues().isEmpty()) {
                continue;
            }
            if (!sqlCondition.getValues().isEmpty()) {
                if (IS_DEBUG) {
                    debug.append("extract condition[").append(sqlCondition.getColumn().getFullName()).
                            append(INDEX).append(i).append("],  value ").append(sqlCondition.getValues().toString()).append("\n");
                }
                // The first non-null value decides: "?" keeps the condition and a literal drops
                // it. So "status = 1" is ignored, and "id in (?, ?)" is kept once as a whole.
                for (Object value : sqlCondition.getValues()) {
                    if (value == null) {
                        // A null value keeps an in or not in condition at once. For is and is not,
                        // the null is passed over. For any other operator the condition is kept,
                        // possibly more than once.
                        if (sqlCondition.getOperator().equalsIgnoreCase("in") || sqlCondition.getOperator().equalsIgnoreCase("not in")) {
                            filterdConditionList.add(sqlCondition);
                            break;
                        } else if (sqlCondition.getOperator().equalsIgnoreCase("is") || sqlCondition.getOperator().equalsIgnoreCase("is not")) {
                            continue;
                        } else {
                            filterdConditionList.add(sqlCondition);
                            continue;
                        }
                    }
                    if (value.toString().contains("?")) {
                        filterdConditionList.add(sqlCondition);
                        break;
                    } else {
                        if (IS_DEBUG) {
                            debug.append("ignore condition[").append(sqlCondition.getColumn().getFullName()).append(INDEX).
                                    append(i).append("], value [").append(value).append("]\n");
                        }
                        break;
                    }
                }
            } else {
                if (IS_DEBUG) {
                    debug.append("1st skip condition[").append(sqlCondition.getColumn().getFullName()).append(INDEX).append(i).append("], value is empty.\n");
                }
                // A non-join condition with no values arms skip, which governs how the next
                // condition is handled.
                skip = true;
            }
        }

        // Each null or "?" value becomes one column at the next parameter index. For example, "id
        // in (?, ?)" after two SET placeholders takes mappings 2 and 3.
        for (TableStat.Condition sqlCondition : filterdConditionList) {
            for (Object value : sqlCondition.getValues()) {
                if (value == null || value.toString().contains("?")) {
                    EnhanceColumn column = new EnhanceColumn();
                    column.setColumn(sqlCondition.getColumn().getName());
                    column.setTable(sqlCondition.getColumn().getTable());
                    column.setValue(value == null ? null : value.toString());
                    column.setNeedEncode(interceptorMapping.stream().anyMatch((column.getTable() + ":" + column.getColumn())::equalsIgnoreCase));
                    column.setParamIndex(paramColumnList.size());
                    column.setCondition(true);
                    // The mapping at that index gives the property path and the Java type that
                    // encodeInputParams uses.
                    ParameterMapping pm = parameterMappingList.get(column.getParamIndex());
                    column.setProperty(pm.getProperty());
                    column.setPropertyType(pm.getJavaType());
                    paramColumnList.add(column);
                }
            }
        }

        if (IS_DEBUG) {
            for (EnhanceColumn param : paramColumnList) {
                // In debug mode the flag is recomputed with the same key test before being written
                // to the buffer.
                param.setNeedEncode(interceptorMapping.stream().anyMatch((param.getTable() + ":" + param.getColumn())::equalsIgnoreCase));
                debug.append("enhance param[").append(param.getFullName()).append("]")//
                        .append(", property[").append(param.getProperty()).append("], isCondition[").append(param.isCondition()).append("]") //
                        .append(", javaType[").append(param.getPropertyType().getName()) //
                        .append("], needEncode[").append(param.isNeedEncode()).append("]\n");
            }
        }
        return paramColumnList;
    }

    //仅代理StatementHandler
    public Object plugin(Object target) {
        // Only StatementHandler targets are proxied, so other MyBatis components pass through
        // without wrapping.
        if (target instanceof StatementHandler) {
            return Plugin.wrap(target, this);
        }
        return target;
    }

    // No plugin properties are read; all configuration comes from the config table.
    public void setProperties(Properties properties) {
        LOGGER.debug("PROP IS EMPTY");
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    // Must be set before afterPropertiesSet, which opens a connection from this source.
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
