/*
 * Maps dictionary names to DictConfig objects; both methods only wrap get and put, so a repeated
 * name replaces its config.
 */
package com.elreno.base.dict.config;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 保存字典表配置文件的键值对
 *
 */
@Deprecated
public class DictMappingable extends HashMap<String, DictConfig> implements Serializable {

    public DictConfig getDictConfig(String name) {
        return this.get(name);
    }

    public void addDictConfig(String name, DictConfig dictConfig) {
        this.put(name, dictConfig);
    }
}
