package com.elreno.feature.orm.mybatis;

/**
 * 分页常量
 * 
 */
public class PageConstant {
	/**
	 * 不分页
	 */
	public static final int NOT_PAGING = -1;

}
