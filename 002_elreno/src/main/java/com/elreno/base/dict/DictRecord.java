/*
 * Holds one dictionary entry: an entity name, an ID, its content and a string map of extra
 * attributes. Identity is the pair of entity name and ID, so equals and hashCode ignore content
 * and attributes. Both of those fields need values before a record is compared or hashed.
 */
package com.elreno.base.dict;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 字典记录，一条记录
 *
 */
@Deprecated
public  class DictRecord implements Serializable {

    private String dictEntityName; //字典项名称
    private String dictID; //字典项id
    private String dictContent; //字典项内容
    /**
     * getAttributes hands out this live map and setAttributes replaces the reference, so callers
     * share the same map.
     */
    private Map<String, String> attributes = new HashMap();

    public DictRecord(){

    }

    public DictRecord(String entityName){
        this.dictEntityName=entityName;
    }
    /**
     * 该记录从属的entity name
     */
    public String getDictEntityName() {
        return dictEntityName;
    }

    public void setDictEntityName(String dictEntityName) {
        this.dictEntityName = dictEntityName;
    }

    public String getDictID() {
        return dictID;
    }

    public void setDictID(String dictID) {
        this.dictID = dictID;
    }

    public String getDictContent() {
        return dictContent;
    }

    public void setDictContent(String dictContent) {
        this.dictContent = dictContent;
    }

    /**
     * 设置该记录的属性值，属性一般包含除了id,name之外的内容
     *
     * @param key
     * @param value
     */
    public void setAttribute(String key, String value) {
        this.attributes.put(key, value);
    }

    /**
     * 获取该记录的属性值，属性一般包含除了id,name之外的内容
     *
     * @param key
     */
    public String getAttribute(String key) {
        String attribute=null;
        if(attributes.containsKey(key)){
            attribute=attributes.get(key);
        }
        // Absent keys, null values and the text "null" in any letter case all come back as "", so
        // "NULL" reads as an empty string.
        if(attribute==null||attribute.equalsIgnoreCase("null")){
            attribute="";
        }

        return attribute;
    }

    /**
     * @return the attributes
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DictRecord)) return false;

        DictRecord that = (DictRecord) o;

        // True only when both the entity name and the ID match; records with the same pair but
        // different content are equal.
        return !(!this.dictEntityName.equals(that.dictEntityName) || !this.dictID.equals(that.dictID));

    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal records always produce the same hash.
        int result = this.dictEntityName.hashCode();
        result = 31 * result + this.dictID.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("DictRecord");
        buf.append("{ dictEntityName=").append(dictEntityName);
        buf.append(",dictID=").append(this.dictID);
        buf.append(",dictContent=").append(this.dictContent);
        buf.append("; otherFields=" + this.attributes.toString());
        buf.append(" }");
        return buf.toString();
    }
}
