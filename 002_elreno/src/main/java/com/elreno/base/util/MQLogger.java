/*
 * Final class with only a private constructor, so it cannot be created or extended.
 */
package com.elreno.base.util;

/**
 * 日志名称类：消息队列日志（仅作为logger名称使用）
 */
public final class MQLogger {

	private MQLogger() {
	}

}
