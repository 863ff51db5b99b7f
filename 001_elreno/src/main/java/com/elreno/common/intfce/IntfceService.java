/*
 * Generic call contract mapping a request of type T to a response extending RspIntfceBaseBO.
 */
package com.elreno.common.intfce;

import com.elreno.common.intfce.bo.RspIntfceBaseBO;

public interface IntfceService<T, V extends RspIntfceBaseBO> {

	V call(T param);
	
}
