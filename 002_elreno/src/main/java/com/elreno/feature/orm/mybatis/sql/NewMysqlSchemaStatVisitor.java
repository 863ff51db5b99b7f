package com.elreno.feature.orm.mybatis.sql;

import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlSchemaStatVisitor;

/**
 * MySQL语句访问者, 采集sql中的表、字段和条件(getTables/getColumns/getConditions)
 */
public class NewMysqlSchemaStatVisitor extends MySqlSchemaStatVisitor {

}
