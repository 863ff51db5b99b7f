/*
 * Runtime-visible field annotation carrying a key, default "000000", and a description, default
 * "SUCCESS", both readable by reflection at run time.
 */
package com.elreno.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface BusiRequest {
	String key() default "000000";
	String desc() default "SUCCESS";// 描述属性名
}
