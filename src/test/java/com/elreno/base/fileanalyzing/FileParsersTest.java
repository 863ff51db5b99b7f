package com.elreno.base.fileanalyzing;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.elreno.common.exception.ResourceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exercises the text and spreadsheet parsers through ParserRule objects built over files in a
 * JUnit temporary directory. Each rule carries a target file, a separator and one named JSON
 * mapping from column index or column title to field name. The parsers return FileParserResult
 * with rows as maps plus a total. TxtReader is also driven directly through an anonymous
 * IRowReader. The error codes F003 and F004 are checked for missing, unreadable and empty input.
 */
class FileParsersTest {

    @TempDir
    File dir;

    /**
     * Writes the content as UTF-8 and stores the JSON mapping in the rule's map under ruleName,
     * the key the parser looks it up by.
     */
    private ParserRule rule(String name, String content, String sep, String ruleName, String json) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        ParserRule r = new ParserRule();
        r.setTargetFile(f);
        r.setSeparator(sep);
        r.getRules().put(ruleName, JSONObject.parseObject(json));
        return r;
    }

    @Test
    void txtParsersAndReader() throws Exception {
        // Empty, blank and separator-less lines are dropped and values trimmed (" 3 " gives
        // qty=3), so the total counts only the two data rows.
        FileParserResult res = new SyncFileParser(rule("s.txt", "1|Apple| 3 \n\n   \nno separator\n2|Pear|5\n", "|",
            "keyIndexToFieldName", "{'0':'id','1':'name','2':'qty'}")).parse();
        assertEquals("[{qty=3, name=Apple, id=1}, {qty=5, name=Pear, id=2}]", res.getData().toString());
        assertEquals(2, res.getTotal());

        String title = "{'CODE':'code','NAME':'name'}";
        // The first line supplies the titles; " Apple" comes back as Apple and the empty line is
        // skipped.
        res = new TitleTxtParser(rule("t.txt", "CODE,NAME\nA1, Apple\n\nB2,Pear\n", ",", "keyTitleToFieldName", title)).parse();
        assertEquals("[{code=A1, name=Apple}, {code=B2, name=Pear}]", res.getData().toString());
        assertEquals(2, res.getTotal());
        // the separator is taken as it is; a column past the titles has no field
        res = new TitleTxtParser(rule("p.txt", "CODE|NAME\nA1|Apple|x\n", "|", "keyTitleToFieldName", title)).parse();
        assertEquals("[{code=A1, name=Apple}]", res.getData().toString());
        // An empty file gives F004 from TitleTxtParser; the same rule pointed at a nonexistent
        // path gives F003 from SyncFileParser.
        ParserRule empty = rule("empty.txt", "", ",", "keyTitleToFieldName", title);
        assertEquals("F004", assertThrows(ResourceException.class, () -> new TitleTxtParser(empty).parse()).getMsgCode());
        empty.setTargetFile(new File(dir, "none.txt"));
        assertEquals("F003", assertThrows(ResourceException.class, () -> new SyncFileParser(empty).parse()).getMsgCode());

        List<List<String>> rows = new ArrayList<>();
        TxtReader<Object> reader = new TxtReader<>();
        reader.setRowReader(new IRowReader<Object>() {
            public String getSeparator() {
                return "|";
            }

            public void setRows(int sheetIndex, int curRow, List<String> rowlist) {
                rows.add(new ArrayList<>(rowlist));
            }
        });
        // The separator comes from getSeparator, not from the rule, which only writes the file.
        // The blank line yields no row, and rows of different widths arrive as they are.
        reader.process(rule("r.txt", "a|b\n\nc|d|e\n", "", "x", "{}").getTargetFile().getPath());
        assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c", "d", "e")), rows);
        // Unlike the parsers, the reader lets a missing file surface as a plain IOException.
        assertThrows(IOException.class, () -> reader.process(new File(dir, "none.txt").getPath()));
    }

    @Test
    void titleXlsParser() throws Exception {
        // Text that is not a workbook is reported as F003, the same code as a missing file.
        ParserRule r = rule("bad.xlsx", "not a workbook", "", "keyTitleToFieldName", "{'Code':'code','Price':'price'}");
        ResourceException e = assertThrows(ResourceException.class, () -> new TitleXlsParser(r).parse());
        assertEquals("F003", e.getMsgCode());

        File x = new File(dir, "ok.xlsx");
        // A real .xlsx with a title row, a fractional 3.5, a whole 10 and one cell in a column
        // with no title.
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(x)) {
            Sheet sh = wb.createSheet();
            Row row = sh.createRow(0);
            row.createCell(0).setCellValue("Code");
            row.createCell(1).setCellValue("Price");
            row = sh.createRow(1);
            row.createCell(0).setCellValue("A1");
            row.createCell(1).setCellValue(3.5);
            row.createCell(2).setCellValue("no title");
            row = sh.createRow(2);
            row.createCell(0).setCellValue("B2");
            row.createCell(1).setCellValue(10);
            wb.write(out);
        }
        r.setTargetFile(x);
        FileParserResult res = new TitleXlsParser(r).parse();
        // The whole number comes back as 10, not 10.0, and the untitled third column adds no
        // field.
        assertEquals("[{code=A1, price=3.5}, {code=B2, price=10}]", res.getData().toString());
        assertEquals(2, res.getTotal());
    }
}
