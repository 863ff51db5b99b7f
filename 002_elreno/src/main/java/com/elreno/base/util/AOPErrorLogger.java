/*
 * Final class with only a private constructor, so it cannot be created or extended.
 */
package com.elreno.base.util;

/**
 * 日志名称类：对外接口切面错误日志（仅作为logger名称使用）
 */
public final class AOPErrorLogger {

	private AOPErrorLogger() {
	}

}
