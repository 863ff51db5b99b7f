/*
 * Unchecked business error holding a message code and, when built with a cause, the message copied
 * into args. Every constructor also stores the new instance in a per-thread slot, so the latest
 * one created on a thread can be read back later from that thread.
 */
package com.elreno.common.exception;

/**
 * 
 * @Title: 业务异常基类
 * @Description: 服务的异常
 */
public class BusinessException extends RuntimeException {

	/** MQ线程异常 */
	public static final ThreadLocal<BusinessException> MQ_THREAD_EXCEPTION = new ThreadLocal<BusinessException>();

	private static final long serialVersionUID = -1814155355569144196L;

	private String msgCode;
	private String[] args;



	public String getMsgCode() {
		return msgCode;
	}

	public String[] getArgs() {
		return args;
	}

	public String getMsgInfo() {
		return this.getMessage();
	}


	public BusinessException(String msgId, String message) {
		super(message);
		this.msgCode = msgId;
		MQ_THREAD_EXCEPTION.set(this);
	}

	public BusinessException(String msgId, String message, Throwable cause) {
		super(message, cause);
		this.args = new String[1];
		this.args[0] = message;
		this.msgCode = msgId;
		MQ_THREAD_EXCEPTION.set(this);
	}

}
