/*
 * Empty class that cannot be instantiated; its name serves as a logger name.
 */
package com.elreno.base.util;

/**
 * 日志名称类：定时任务切面日志（仅作为logger名称使用）
 */
public final class TimedTaskAopLogger {

	private TimedTaskAopLogger() {
	}

}
