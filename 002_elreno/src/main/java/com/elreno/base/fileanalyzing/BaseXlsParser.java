/*
 * Base for Excel parsers that adds cell-to-text conversion on top of the parsing rule kept by
 * ParserFactory.
 */
package com.elreno.base.fileanalyzing;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;

/**
 * Excel解析器基类
 */
public abstract class BaseXlsParser extends ParserFactory {

    /** 按单元格格式取文本，公式取缓存结果 */
    private final DataFormatter dataFormatter = new DataFormatter();

    public BaseXlsParser(ParserRule parserRule) {
        super(parserRule);
        // Formula cells yield their last cached result rather than being evaluated again.
        dataFormatter.setUseCachedValuesForFormulaCells(true);
    }

    /**
     * 取单元格的文本值，空单元格返回""
     */
    protected String getStringCellValue(Cell cell) {
        // DataFormatter applies the cell's display format, so numbers and dates come back as Excel
        // shows them; a null cell gives "".
        return dataFormatter.formatCellValue(cell);
    }
}
