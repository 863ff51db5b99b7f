package com.elreno.base.fileanalyzing;

import java.util.List;

/**
 * 行读取回调，TxtReader每读到一行调用一次
 */
public interface IRowReader<T> {

    /**
     * 列分隔符（按原样匹配）
     */
    String getSeparator();

    /**
     * 处理一行数据
     *
     * @param sheetIndex sheet序号
     * @param curRow 当前行号
     * @param rowlist 该行各列的值
     */
    void setRows(int sheetIndex, int curRow, List<String> rowlist);
}
