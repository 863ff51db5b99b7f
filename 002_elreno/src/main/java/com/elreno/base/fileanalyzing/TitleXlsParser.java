/*
 * Reads the first sheet of an Excel workbook and takes row 0 as the header; each header cell text
 * is translated to a field name through the rule's title-to-field-name table. Each later non-null
 * row becomes a map from those field names to cell texts read by getStringCellValue. The workbook
 * is closed by try-with-resources. Any failure, including the missing-header case, ends as
 * ResourceException F003.
 */
package com.elreno.base.fileanalyzing;

import com.alibaba.fastjson.JSONObject;
import com.elreno.common.exception.ResourceException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 解析带标题的Excel的文件
 */
public class TitleXlsParser extends BaseXlsParser {
	
    public TitleXlsParser(ParserRule parserRule) {
		super(parserRule);
	}

	@Override
	public FileParserResult parse() {
		File file = parserRule.getTargetFile();
		FileParserResult fileParserResult = new FileParserResult();
		List<Map<String, Object>> result = new ArrayList<>();
		try (Workbook workbook = WorkbookFactory.create(file)) {
		
	        Sheet sheet = workbook.getSheetAt(0);
	        // getLastRowNum is zero-based, so the data loop below runs up to it inclusively; a
	        // sheet holding only a header gives 0.
	        int rowTotal = sheet.getLastRowNum();
	        // 获取字段头
	        Row titleRow = sheet.getRow(0);
	        if (titleRow == null) {
	            throw new ResourceException("F004", "该模板类型必须有标题!");
	        }
	        JSONObject titleToFieldNameRule = parserRule.get("keyTitleToFieldName");
	        List<String> titleCode = new ArrayList<>();
	        // getLastCellNum is one past the last cell index, so it serves directly as the column
	        // count.
	        int columCount = titleRow.getLastCellNum();
	        for (int j = 0; j < columCount; j++) {
	            String val = getStringCellValue(titleRow.getCell(j));
	            String fieldName = titleToFieldNameRule.getString(val);
	            titleCode.add(fieldName);
	        }
	        
	        // 第一行为title去除
	        for (int i = 1; i <= rowTotal; i++) {
	            Row row = sheet.getRow(i);
	            if(row != null){
            		Map<String, Object> map = new HashMap<>();
            		// The shorter of the row width and the header width bounds the loop, so cells
            		// beyond the header are ignored.
            		int columCount1 = Math.min(row.getLastCellNum(), titleCode.size());
            		for (int j = 0; j < columCount1; j++) {
            			String val = getStringCellValue(row.getCell(j));
            			map.put(titleCode.get(j), val);
            		}
	                result.add(map);
	            }
	        }
	        // This counts every row after the header, including null rows skipped above, so it can
	        // exceed the size of result.
	        fileParserResult.setTotal(rowTotal);
		}catch(Exception e){
			throw new ResourceException("F003", "Excel解析失败！请检查excel文件【"+file.getName()+"】！", e);
		}
		
        fileParserResult.setData(result);
        
		return fileParserResult;
	}
}
