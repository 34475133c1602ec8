/*
 * Holds one column's name, type and length; type defaults to "string" and length to 0, and
 * CreateTableSQL reads both to choose SQL column types and literal forms.
 */
package com.briraria.passsyn.xfile.complextransform1;

/**
 * 列定义：列名、类型（默认string）和长度（默认0）
 */
public class ColumnDef {
	private String name;
	private String type = "string";
	private int length = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
