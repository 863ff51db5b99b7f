/*
 * Holds one row of t_encry_table as read by DataEncryInit: the table name, its comma-split column
 * names, and the wildcard flag, where init treats 1 as "look up every column".
 */
package com.elreno.feature.orm.mybatis;

import java.util.List;

public class EncryTable {
	
	private String tName;
	
	private List<String> tColumns;
	
	private int isWild;

	public String gettName() {
		return tName;
	}

	public void settName(String tName) {
		this.tName = tName;
	}

	public List<String> gettColumns() {
		return tColumns;
	}

	public void settColumns(List<String> tColumns) {
		this.tColumns = tColumns;
	}

	public int getIsWild() {
		return isWild;
	}

	public void setIsWild(int isWild) {
		this.isWild = isWild;
	}
	
	
}
