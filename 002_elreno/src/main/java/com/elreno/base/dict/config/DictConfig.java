/*
 * Holds the settings of one dictionary: table and column names as plain strings, caching flags, a
 * two-way mapping between entity names and aliases, and EntityConfig objects keyed by alias. The
 * two cache flags are set from strings, and only the exact text "true" turns them on.
 * addEntiy2Alisa writes both alias maps together so lookups work in either direction. addEntity
 * warns on a repeated alias before replacing the earlier config.
 */
package com.elreno.base.dict.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字典配置
 *
 */
@Deprecated
public class DictConfig implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(DictConfig.class);

    private String bigTableName;
    private boolean treeBigTable = false;
    private String parent;
    private String rowid;
    private String commonPK;
    private String commonCnt;
    private boolean useCache = false;
    private boolean lazyInitCache = false;
    private String tableType;

    private String ds;    // 数据源
    private String orderby;

    /**
     * entiy2Alisa and alisa2Entiy are filled only together, by addEntiy2Alisa, and are read by
     * getAlisaByEntiy and getEntiesByAlisa.
     */
    private Properties entiy2Alisa = new Properties();
    private Properties alisa2Entiy = new Properties();

    /**
     * Keyed by entity alias; getEntitis returns this live map.
     */
    private Map<String, EntityConfig> entitis = new HashMap<>();

    public String getTableType() {
        return this.tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    /**
     * 是否使用缓存
     * ture:是
     * false:不是
     *
     * @return
     */
    public boolean isUseCache() {
        return this.useCache;
    }

    public void setUseCache(String useCache) {
        // "TRUE", "yes" and null all leave the flag false, because the comparison is exact and
        // case-sensitive.
        if ("true".equals(useCache)) {
            this.useCache = true;
        } else {
            this.useCache = false;
        }
    }

    public boolean isLazyInitCache() {
        return this.lazyInitCache;
    }

    public void setLazyInitCache(String lazyInitCache) {
        // Follows the same rule as setUseCache: only the exact string "true" sets the flag.
        if ("true".equals(lazyInitCache)) {
            this.lazyInitCache = true;
        } else {
            this.lazyInitCache = false;
        }
    }

    public String getParent() {
        return this.parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getRowid() {
        return this.rowid;
    }

    public void setRowid(String rowid) {
        this.rowid = rowid;
    }

    public String getCommonPK() {
        return this.commonPK;
    }

    public void setCommonPK(String commonPK) {
        this.commonPK = commonPK;
    }

    public String getCommonCnt() {
        return this.commonCnt;
    }

    public void setCommonCnt(String commonCnt) {
        this.commonCnt = commonCnt;
    }


    public String getEntiesByAlisa(String alisa) {
        // Returns null when no entity has been mapped to this alias.
        return alisa2Entiy.getProperty(alisa);
    }


    public boolean isTreeBigTable() {
        return this.treeBigTable;
    }

    /**
     * Unlike the two cache flags, this setter takes a real boolean.
     */
    public void setTreeBigTable(boolean treeBigTable) {
        this.treeBigTable = treeBigTable;
    }

    public String getBigTableName() {
        return this.bigTableName;
    }

    public void setBigTableName(String bigTableName) {
        this.bigTableName = bigTableName;
    }


    /**
     * 添加实体名与别名之间的关系
     *
     * @param ent
     * @param alisa
     */
    public void addEntiy2Alisa(String ent, String alisa) {
        // Properties rejects null keys and values, so both arguments are required. Neither map
        // drops an earlier pairing: mapping entity A to x and then to y leaves x still resolving
        // to A.
        this.entiy2Alisa.setProperty(ent, alisa);
        this.alisa2Entiy.setProperty(alisa, ent);
    }

    public String getAlisaByEntiy(String ent) {
        return this.entiy2Alisa.getProperty(ent);
    }

    public Map<String, EntityConfig> getEntitis() {
        return this.entitis;
    }

    public void addEntity(String entityAlisa, EntityConfig cfg) {
        // A repeated alias only logs a warning; the put below then replaces the older config.
        if (this.entitis.containsKey(entityAlisa)) {
            LOG.warn("实体包含[{}]这个别名",entityAlisa);
        }

        this.entitis.put(entityAlisa, cfg);
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DictConfig");
        sb.append("{bigTableName='").append(bigTableName).append('\'');
        sb.append(", treeBigTable=").append(treeBigTable);
        sb.append(", parent='").append(parent).append('\'');
        sb.append(", rowid='").append(rowid).append('\'');
        sb.append(", commonPK='").append(commonPK).append('\'');
        sb.append(", commonCnt='").append(commonCnt).append('\'');
        sb.append(", useCache=").append(useCache);
        sb.append(", tableType='").append(tableType).append('\'');
        sb.append(", entiy2Alisa=").append(entiy2Alisa);
        sb.append(", alisa2Entiy=").append(alisa2Entiy);
        sb.append(", entitis=").append(entitis);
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

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }
}
