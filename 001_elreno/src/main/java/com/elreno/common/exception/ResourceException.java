/*
 * Unchecked error carrying the message code that ExceptionAdvisor maps to a response code. Each
 * constructor records the instance in a thread-local slot, overwriting any earlier one. The
 * constructor that takes a cause also keeps the message as the only args entry.
 */
package com.elreno.common.exception;

public class ResourceException extends RuntimeException {
	
	/** MQ线程异常 */
	public static final ThreadLocal<ResourceException> MQ_THREAD_EXCEPTION = new ThreadLocal<ResourceException>();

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


	public ResourceException(String msgId, String message) {
		super(message);
		this.msgCode = msgId;
		MQ_THREAD_EXCEPTION.set(this);
	}

	public ResourceException(String msgId, String message, Throwable cause) {
		super(message, cause);
		this.args = new String[1];
		this.args[0] = message;
		this.msgCode = msgId;
		MQ_THREAD_EXCEPTION.set(this);
	}

}
