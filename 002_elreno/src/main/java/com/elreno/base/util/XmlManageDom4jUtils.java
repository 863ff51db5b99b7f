/*
 * Final class with only a throwing private constructor and no other members.
 */
package com.elreno.base.util;

/**
 * XML管理工具类（LogUtils借其类加载器读取全局配置文件）
 */
public final class XmlManageDom4jUtils {

	private XmlManageDom4jUtils() {
		throw new UnsupportedOperationException("工具类不能实例化");
	}

}
