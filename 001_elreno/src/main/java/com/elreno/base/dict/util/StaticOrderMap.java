/*
 * A LinkedHashMap subtype, so iterating it returns entries in the order their keys were first
 * inserted.
 */
package com.elreno.base.dict.util;

import java.util.LinkedHashMap;

/**
 * 保持插入顺序的Map
 */
public class StaticOrderMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;
}
