/*
 * Describes what to parse: the target file, a column separator, and named JSON rule objects looked
 * up by name. ParserFactory keeps one instance and exposes it to its subclasses.
 */
package com.elreno.base.fileanalyzing;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件解析规则：目标文件、分隔符及字段映射规则（如keyIndexToFieldName、keyTitleToFieldName）
 */
public class ParserRule {

    /** 待解析文件 */
    private File targetFile;

    /** 列分隔符 */
    private String separator;

    /** 规则名 -> 规则内容 */
    private Map<String, JSONObject> rules = new HashMap<>();

    public File getTargetFile() {
        return targetFile;
    }

    public void setTargetFile(File targetFile) {
        this.targetFile = targetFile;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public Map<String, JSONObject> getRules() {
        return rules;
    }

    /**
     * Replaces the whole map; passing null makes get throw NullPointerException.
     */
    public void setRules(Map<String, JSONObject> rules) {
        this.rules = rules;
    }

    /**
     * 取名为ruleName的规则
     */
    public JSONObject get(String ruleName) {
        // Returns null when no rule has this name.
        return rules.get(ruleName);
    }
}
