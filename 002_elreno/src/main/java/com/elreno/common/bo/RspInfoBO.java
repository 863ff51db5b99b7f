/*
 * Serializable response carrying a code and a description. Both stay null until set, since there
 * is no constructor that fills them.
 */
package com.elreno.common.bo;

import java.io.Serializable;

/**
 * 通用返回对象：返回码及返回描述
 */
public class RspInfoBO implements Serializable {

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
