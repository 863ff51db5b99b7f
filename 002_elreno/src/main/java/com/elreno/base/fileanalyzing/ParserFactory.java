/*
 * Abstract parser base that keeps the ParserRule passed at construction so that subclasses' parse
 * can read it.
 */
package com.elreno.base.fileanalyzing;

/**
 * 文件解析器基类，按解析规则解析文件
 */
public abstract class ParserFactory {

    /** 解析规则 */
    protected ParserRule parserRule;

    public ParserFactory(ParserRule parserRule) {
        this.parserRule = parserRule;
    }

    /**
     * 解析文件
     */
    public abstract FileParserResult parse();
}
