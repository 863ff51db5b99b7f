/*
 * Reads a delimited text file line by line and turns each line into a map whose keys come from the
 * rule's column-index-to-field-name table. Blank lines and lines without the separator are
 * skipped. All maps and their count go into a FileParserResult. Any failure is logged and rethrown
 * as ResourceException F003.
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 解析同步返回资源文件
 */
public class SyncFileParser extends ParserFactory {
	/**
	 * 日志记录
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SyncFileParser.class);
	
    public SyncFileParser(ParserRule parserRule) {
		super(parserRule);
	}
    
	@Override
	public FileParserResult parse() {
		File file = parserRule.getTargetFile();
		FileParserResult fileParserResult = new FileParserResult();
		List<Map<String, Object>> result = new ArrayList<>();
		try(BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line = null;
			Map<String, Object> map = null;
			// Keys of this table are column positions written as strings, "0", "1" and so on; a
			// position with no entry yields a null key, so several unmapped columns overwrite one
			// another in the map.
			JSONObject indexToFieldNameRule = parserRule.get("keyIndexToFieldName");
			String separator = parserRule.getSeparator();
			while ((line = br.readLine()) != null) {
				// 过滤掉空行
				if(StringUtils.isBlank(line)){
					continue;
				}
				
				if(!line.contains(separator)){
					continue;
				}
				// The literal text "0x0d0x0a" is stripped from the line before splitting, so it
				// never reaches a column value.
				line = line.replace("0x0d0x0a", "");
				
				map = new HashMap<String, Object>();
				// The backslash prefix escapes a single-character separator for the regex;
				// String.split drops trailing empty values, so "a|b||" gives only two columns.
				String[] record = line.split("\\" + separator);
				// 必须以separator分割成数组，每一个值对应资源文件中的每一列的值
				int len = record.length;
				// 对每一个列值循环遍历，并插入数据到map中
				for (int j = 0; j < len; j++) {
					String cVal = record[j]; // 属性值
					map.put(indexToFieldNameRule.getString(String.valueOf(j)), cVal.trim());
				}
				result.add(map);
			}
		} catch (Exception e) {
			LOG.error("TXT按照index模式解析异常|", e);
			throw new ResourceException("F003", "TXT解析失败！请检查文件【" + file.getName() + "】！", e);
		}
		fileParserResult.setData(result);
		fileParserResult.setTotal(result.size());
		
		return fileParserResult;
	}
}
