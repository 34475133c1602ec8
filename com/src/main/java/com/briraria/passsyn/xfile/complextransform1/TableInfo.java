/*
 * Holds a table's id, column definitions and rows, each row mapping column names to string values.
 */
package com.briraria.passsyn.xfile.complextransform1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 此类表示表的信息；
 * 
 */
public class TableInfo {
	private   String id;
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	private   Map<String, ColumnDef> columnDefs = new HashMap<String, ColumnDef>();
	/**
	 * Live key set of the constructor's column map; null after the no-argument constructor.
	 */
	private  Set<String> names;
	public String getId() {
		return id;
	}

	public List<Map<String, String>> getDatas() {
		return datas;
	}

	public int getCounter() {
		return datas.size();
	}

	public Map<String, ColumnDef> getColumnDefs() {
		return columnDefs;
	}

	/**
	 * Stores the list itself, so insertRow then adds to the caller's list.
	 */
	public void setDatas(List<Map<String, String>> datas) {
		this.datas = datas;
	}

	public TableInfo() {

	}

	public TableInfo(String id, Map<String, ColumnDef> columnDefs) {
		this.id = id;
		this.columnDefs = columnDefs;
		this.names = columnDefs.keySet();
	}

	public void insertRow(Map<String, String> row) {
		datas.add(row);
	}

	public Set<String> getColNames() {
		return names;
	}

	public void clearTable() {
		// Empties the rows in place; getCounter then returns zero.
		datas.removeAll(datas);
	}
}
