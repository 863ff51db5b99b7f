/*
 * Gathers the string keys used to describe dictionary configuration, such as entity, alias, column
 * and cache settings, together with the table type values. The private constructor keeps the class
 * from being instantiated.
 */
package com.elreno.base.dict.config;

@Deprecated
public class DictConstant {
    private DictConstant() {
    }

    public static final String GLOBAL = "global";

    public static final String ENTITIES = "entities";
    public static final String ENTITIE_TYPE = "tabletype";

    public static final String ENTITY = "entity";
    public static final String ALISA = "alisa";
    public static final String PROPERTY = "property";

    public static final String PK = "pk";
    public static final String CONTENT = "content";

    public static final String PARENT = "parent";
    public static final String ROWID = "rowid";
    public static final String COLUMN = "column";
    public static final String CACHEFLAG = "cachable";
    public static final String INIT_CACHE = "lazyInitCache";

    /**
     * The table type values mix digit strings and words; "1" and "0" are strings, so they are
     * compared with equals like the others.
     */
    public static final String ONE_BIG_TABLE = "1";
    public static final String TREE_BIG_TABLE = "tree";
    public static final String MANY_SM_TABLE = "0";
    public static final String DYNA_TABLE = "dyna";
    public static final String TABLE = "table";

    public static final String NAME = "name";

    /**
     * 数据源
     */
    public static final String DS="ds";
    public static final String ORDERBY="orderby";
    public static final String WHERE = "where";

}
