/*
 * Parameter-validation failure with the fixed code "7777" and its message prefixed with "入参校验失败:
 * ".
 */
package com.elreno.common.exception;

public class ParametersException extends ResourceException {

	private static final long serialVersionUID = -1L;

	public ParametersException(String msg) {
		super("7777", "入参校验失败: " + msg);
	}
	
}
