/*
 * Turns a throwable's printed stack trace into one string with uniform line endings.
 */
package com.elreno.base.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息工具类
 */
public final class ThrowableInfoUtils {

	private ThrowableInfoUtils() {
		throw new UnsupportedOperationException("工具类不能实例化");
	}

	/**
	 * 获取异常栈的文本
	 * @param throwable 异常
	 * @return 异常栈文本（各行以\r\n连接），异常为空时返回null
	 */
	public static String getThrowableStrRep(Throwable throwable) {
		if (throwable == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			throwable.printStackTrace(pw);
		}
		// Splits on \n or \r\n and rejoins with \r\n, so the output is the same on every platform.
		// split drops the trailing empty piece, so there is no final line break.
		return String.join("\r\n", sw.toString().split("\r?\n"));
	}

}
