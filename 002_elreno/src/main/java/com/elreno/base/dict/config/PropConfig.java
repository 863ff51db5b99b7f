/*
 * Holds the name of one configured column; EntityConfig.addProps uses that name as the map key.
 */
package com.elreno.base.dict.config;

import java.io.Serializable;

/**
 * 配置熟悉表示
 *
 */
@Deprecated
public class PropConfig  implements Serializable {

    private String columnName;

    public PropConfig(){

    }
    /**
     * The id argument is stored as the column name, so it becomes this config's key once the
     * config is added to an entity.
     */
    public PropConfig(String id) {
        this.columnName=id;
    }

    public  String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("PropConfig");
        buf.append("{columnName=").append(this.columnName);
        buf.append('}');
        return buf.toString();
    }
}
