/*
 * Serializable base response with a code and a description. Both stay null until set, as in the
 * plain RspBusiBaseBO that OrderService returns.
 */
package com.elreno.common.busi.bo;

import java.io.Serializable;

/**
 * 组件服务返回基类：返回码及返回描述
 */
public class RspBusiBaseBO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 返回码 */
	private String respCode;

	/** 返回描述 */
	private String respDesc;

	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public String getRespDesc() {
		return respDesc;
	}

	public void setRespDesc(String respDesc) {
		this.respDesc = respDesc;
	}

}
