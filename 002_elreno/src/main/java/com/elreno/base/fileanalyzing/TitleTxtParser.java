/*
 * Parses a delimited text file whose first line is a header. Each header cell is translated to a
 * field name through the rule's title-to-field-name table. Every following non-blank line becomes
 * a map from those field names to trimmed cell values. The maps and their count are returned in a
 * FileParserResult; an empty file raises F004 and other failures raise F003.
 */
package com.elreno.base.fileanalyzing;

import com.alibaba.fastjson.JSONObject;
import com.elreno.common.exception.ResourceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析带标题的TXT的文件
 */
public class TitleTxtParser extends ParserFactory {
    /** 日志记录 */
    private static final Logger LOG = LoggerFactory.getLogger(TitleTxtParser.class);

    public TitleTxtParser(ParserRule parserRule) {
        super(parserRule);
    }

    @Override
    public FileParserResult parse() {
        File file = parserRule.getTargetFile();
        FileParserResult fileParserResult = new FileParserResult();
        List<Map<String, Object>> result = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line = null;
            String title = br.readLine();
            // 模板类型必须存在标题
            if (title == null) {
                throw new ResourceException("F004", "该模板类型必须有标题!");
            }

            Map<String, Object> map = null;
            JSONObject titleToFieldNameRule = parserRule.get("keyTitleToFieldName");
            String separator = parserRule.getSeparator();
            List<String> titleCode = new ArrayList<>();
            // Pattern.quote makes the separator match literally, so separators such as "|" or "."
            // need no escaping.
            String[] titleRecod = title.split(Pattern.quote(separator));
            int index = titleRecod.length;
            for (int i = 0; i < index; i++) {
                String val = titleRecod[i];
                // Header text without an entry in the table maps to null, and values in such
                // columns are then stored under a null key.
                String fieldName = titleToFieldNameRule.getString(val);
                titleCode.add(fieldName);
            }
            while ((line = br.readLine()) != null) {
                // 过滤空行
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                map = new HashMap<String, Object>();
                String[] record = line.split(Pattern.quote(separator));
                // Taking the shorter length drops surplus cells and leaves missing ones out of the
                // map: with header "a|b|c" and line "1|2", the map holds only the fields for a and
                // b.
                int len = Math.min(record.length, titleCode.size());
                for (int j = 0; j < len; j++) {
                    String cVal = record[j]; // 属性值
                    map.put(titleCode.get(j), cVal.trim());
                }
                result.add(map);
            }
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            LOG.error("带标题的TXT解析异常", e);
            throw new ResourceException("F003", "TXT解析失败！请检查文件【" + file.getName() + "】！", e);
        }
        fileParserResult.setData(result);
        fileParserResult.setTotal(result.size());

        return fileParserResult;
    }
}
