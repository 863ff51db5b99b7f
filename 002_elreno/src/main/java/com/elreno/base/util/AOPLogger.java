/*
 * Final class with only a private constructor, so it cannot be created or extended.
 */
package com.elreno.base.util;

/**
 * 日志名称类：对外接口切面日志（仅作为logger名称使用）
 */
public final class AOPLogger {

	private AOPLogger() {
	}

}
