/*
 * Streams a delimited text file to a row callback. Each non-blank line is split on the separator
 * supplied by the IRowReader and passed to the callback as a list of raw, untrimmed cell values.
 * setRowReader must be called before process, because process reads the separator from the reader.
 */
package com.elreno.base.fileanalyzing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxtReader<T> {
    /** 日志记录 */
    private static final Logger LOG = LoggerFactory.getLogger(TxtReader.class);
    /**
     * One list is reused for every line: the same instance is handed to setRows and cleared right
     * after, so the callback must consume or copy it during the call.
     */
    private List<String> rowlist = new ArrayList<String>();
    private IRowReader<T> rowReader;

    public IRowReader<T> getRowReader() {
        return rowReader;
    }

    public void setRowReader(IRowReader<T> rowReader) {
        this.rowReader = rowReader;
    }

    /**
     * 遍历文本文件中所有的行
     */
    @SuppressWarnings("resource")
    public void process(String fileName) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(new File(fileName)))) {
            String line = null;
            String separator = rowReader.getSeparator();
            while ((line = br.readLine()) != null) {
                if(StringUtils.isBlank(line)){
                    continue;
                }

                String[] record = line.split(Pattern.quote(separator));
                // 必须以separator分割成数组，每一个值对应资源文件中的每一列的值
                int len = record.length;
                // 对每一个列值循环遍历，并插入数据到rowlist中
                for (int j = 0; j < len; j++) {
                    String cVal = record[j]; // 属性值
                    rowlist.add(cVal);
                }
                // Both position arguments are passed as 0 for every line.
                rowReader.setRows(0, 0, rowlist);
                rowlist.clear();
            }
        } catch (Exception e) {
            LOG.error("TXT解析所有的行失败", e);
            // Failures are logged and rethrown unchanged, so callers still receive the IOException
            // that process declares.
            throw e;
        }
    }
}
