/*
 * Holds paging constants; the private constructor throws, so the class is never instantiated.
 */
package com.elreno.feature.orm.mybatis;

public class PageConstant {

	private PageConstant() {
		super();
		throw new IllegalAccessError("Utility class");
	}

	
	/**
	 * 是否分页使用客户端在Request parameter带上的值，如果不想分页使用此。
	 */
	public static final int NOT_PAGING = -1;

	
}
