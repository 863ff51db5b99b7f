/*
 * Looks up a method by name alone, searching up the class hierarchy, and makes it accessible.
 */
package com.elreno.base.util;

import java.lang.reflect.Method;

/**
 * 反射工具类
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
		throw new UnsupportedOperationException("工具类不能实例化");
	}

	/**
	 * 在对象的类及其父类中查找声明的方法（按方法名）
	 * @param object 对象
	 * @param methodName 方法名
	 * @return 可访问的方法，找不到时返回null
	 */
	public static Method getDeclaredMethod(Object object, String methodName) {
		// Walks from the runtime class up to Object, so a subclass declaration is found before a
		// superclass one. Among overloads with the same name, the first one returned by
		// getDeclaredMethods wins, and that order is unspecified.
		for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getName().equals(methodName)) {
					// Lets private and protected methods be invoked through the returned Method.
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

}
