/*
 * Describes one entity of a dictionary: its name, alias, key and description columns, table type,
 * data source, filter and ordering, plus PropConfig entries keyed by column name. The fields are
 * set one by one through setters. addProps is the only adder here, and getProps exposes the live
 * map.
 */
package com.elreno.base.dict.config;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;

/**
 * 一个实体的配置描述
 *
 */
@Deprecated
public class EntityConfig  implements Serializable {
    private String entityname;
    private String alisaname;
    private String pkname;
    private String descname;
    private String tabletype;
    private String ds; // 数据源
    private String where;
    private String orderby;

    // 动态表或存储过程
    private String isDyna;

    /**
     * A Commons Collections HashedMap, which accepts a null key.
     */
    private Map<String, PropConfig> props = new HashedMap();

    public String getDescname() {
        return descname;
    }

    public void setDescname(String descname) {
        this.descname = descname;
    }

    public String getTabletype() {
        return tabletype;
    }

    public void setTabletype(String tabletype) {
        this.tabletype = tabletype;
    }

    public String getPkname() {
        return pkname;
    }

    public void setPkname(String pkname) {
        this.pkname = pkname;
    }

    public String getEntityname() {
        return entityname;
    }

    public void setEntityname(String entityname) {
        this.entityname = entityname;
    }

    public String getAlisaname() {
        return alisaname;
    }

    public void setAlisaname(String alisaname) {
        this.alisaname = alisaname;
    }


    /**
     * getDyna and setDyna read and write the isDyna field, which holds a string rather than a
     * boolean.
     */
    public String getDyna() {
        return isDyna;
    }

    public void setDyna(String dyna) {
        isDyna = dyna;
    }


    public Map<String, PropConfig> getProps() {
        return this.props;
    }

    public void addProps(PropConfig prop) {
        // The column name is the key, so a second PropConfig for the same column replaces the
        // first; a null PropConfig throws here.
        this.props.put(prop.getColumnName(), prop);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // super.toString() gives Object's class name and hash code, which go on their own line
        // before the field list.
        sb.append(super.toString());
        sb.append('\n');
        sb.append("EntityConfig");
        sb.append("{entityname='").append(entityname).append('\'');
        sb.append(", alisaname='").append(alisaname).append('\'');
        sb.append(", pkname='").append(pkname).append('\'');
        sb.append(", descname='").append(descname).append('\'');
        sb.append(", tabletype='").append(tabletype).append('\'');
        sb.append(", props=").append(props);
        sb.append('}');

        sb.append('\n');
        return sb.toString();
    }

    public String getDs() {
        return ds;
    }

    public void setDs(String ds) {
        this.ds = ds;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }
}
