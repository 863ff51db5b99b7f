/*
 * Holds one BeanShell Interpreter, created on first getInstance call by the nested holder class
 * and shared by every caller.
 */
package com.elreno.base.dict.util;

import bsh.Interpreter;

/**
 * BeanShell 数据字典简单表达式处理
 * 
 */
public class BeanShell
{

	private BeanShell()
	{
	}

	private static class Wapper
	{
		final static Interpreter instance = new Interpreter();
	}

	public static Interpreter getInstance()
	{
		return Wapper.instance;
	}
}
