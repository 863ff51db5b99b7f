/*
 * Describes one column reference found when a SQL statement is parsed: its table and column, the
 * operator and value of its condition, the Java property it maps to, and whether its values are
 * encrypted. ResultSetHandlerInterceptor reads needEncode, property, parentProperty,
 * parentPropertyType and uniqueKey to decide which result properties to decrypt. The value field
 * starts at Integer.MIN_VALUE as a marker for "no value", which isEmptyValue tests. alias and
 * fullName are derived from column and table on first read and then cached in their fields.
 */
package com.elreno.feature.orm.mybatis.enchance;

/**
 * sql解析之后放的字段
 *
 */
public class EnhanceColumn {

    /**
     * 数据表名
     */
    private String table;
    /**
     * 数据列名
     */
    private String column;

    /**
     * 左边表达式
     */
    private String operator;

    /**
     * 右边表达式
     */
    private Object value = Integer.MIN_VALUE;

    /**
     * table.column
     */
    private String fullName;

    /**
     * 数据列名对应的属性名
     */
    private String property;

    /**
     * property 对应的java类型,理论上只有 insert 语句才会设置 propertyType(insert into a(name) values(#{name})中的name)
     */
    private Class<?> propertyType;

    /**
     * 数据列别名
     */
    private String alias;

    /**
     * value对应的参数属性名位置
     */
    private int paramIndex = -1;

    /**
     * 是否需要进行值的加解密
     */
    private boolean needEncode;

    /**
     * 是否是sql查询主条件
     */
    private boolean isCondition;

    /**
     * 外部属性,属性集合对应的字段属性名为全名称:例如用户集合对应的名称必须为userList
     */
    private String parentProperty;

    /**
     * 对应外部属性的field类型,主要用于集合判断
     */
    private Class<?> parentPropertyType;
    /**
     * 标识查询条件是否含有%
     */
    private Boolean wildCard = false;

    /**
     * Falls back to the column name on the first call and stores it, so a later setColumn does not
     * change an alias already read.
     */
    public String getAlias() {
        if (alias == null) {
            alias = column;
        }
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public boolean isCondition() {
        return isCondition;
    }

    public void setCondition(boolean condition) {
        isCondition = condition;
    }

    public int getParamIndex() {
        return paramIndex;
    }

    public void setParamIndex(int paramIndex) {
        this.paramIndex = paramIndex;
    }

    public boolean isNeedEncode() {
        return needEncode;
    }

    public void setNeedEncode(boolean needEncode) {
        this.needEncode = needEncode;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    /**
     * Copies table, column, operator, value, flags, paramIndex and property types, but not alias,
     * fullName, parentProperty, parentPropertyType or wildCard. The copy derives alias and
     * fullName from its own column and table, its parent fields start null, and wildCard starts
     * false. value is shared by reference, not cloned.
     */
    public EnhanceColumn copy() {
        EnhanceColumn copy = new EnhanceColumn();
        copy.setTable(table);
        copy.setColumn(column);
        copy.setOperator(operator);
        copy.setValue(value);
        copy.setNeedEncode(needEncode);
        copy.setParamIndex(paramIndex);
        copy.setProperty(property);
        copy.setPropertyType(propertyType);
        copy.setCondition(isCondition);
        return copy;
    }

    /**
     * True only while value still holds the initial marker; a value deliberately set to
     * Integer.MIN_VALUE also counts as empty, while null does not.
     */
    public boolean isEmptyValue() {
        return Integer.valueOf(Integer.MIN_VALUE).equals(value);
    }

    /**
     * Built once as table.column, e.g. "t_user.phone"; a null table gives "null.phone". Later
     * setTable or setColumn calls do not refresh the cached value unless setFullName is also
     * called.
     */
    public String getFullName() {
        if (this.fullName == null) {
            this.fullName = this.table + "." + this.column;
        }
        return fullName;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Key the interceptor uses to skip columns already decrypted on a row; it joins with a colon,
     * e.g. "t_user:phone", unlike getFullName.
     */
    public String uniqueKey() {
        return this.table + ":" + this.column;
    }

	public String getParentProperty() {
		return parentProperty;
	}

	public void setParentProperty(String parentProperty) {
		this.parentProperty = parentProperty;
	}

	public Class<?> getParentPropertyType() {
		return parentPropertyType;
	}

	public void setParentPropertyType(Class<?> parentPropertyType) {
		this.parentPropertyType = parentPropertyType;
	}

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Boolean getWildCard() {
        return wildCard;
    }

    public void setWildCard(Boolean wildCard) {
        this.wildCard = wildCard;
    }

    /**
     * fullName and alias print as null until their getters have been called, and wildCard is not
     * printed.
     */
    @Override
    public String toString() {
        return "EnhanceColumn{" +
                "table='" + table + '\'' +
                ", column='" + column + '\'' +
                ", operator='" + operator + '\'' +
                ", value=" + value +
                ", fullName='" + fullName + '\'' +
                ", property='" + property + '\'' +
                ", propertyType=" + propertyType +
                ", alias='" + alias + '\'' +
                ", paramIndex=" + paramIndex +
                ", needEncode=" + needEncode +
                ", isCondition=" + isCondition +
                ", parentProperty='" + parentProperty + '\'' +
                ", parentPropertyType=" + parentPropertyType +
                '}';
    }
}
