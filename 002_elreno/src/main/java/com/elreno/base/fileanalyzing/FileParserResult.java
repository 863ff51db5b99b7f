/*
 * Carries a parser's output: rows as field-name-to-value maps, plus a count.
 */
package com.elreno.base.fileanalyzing;

import java.util.List;
import java.util.Map;

/**
 * 文件解析结果：解析出的数据及总数
 */
public class FileParserResult {

    private List<Map<String, Object>> data;

    /**
     * Set independently of data, so it is not derived from data.size().
     */
    private int total;

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
