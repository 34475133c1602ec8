/*
 * Holds one list entry's type, lable and value, each set and read on its own with no checks.
 */
package com.briraria.passsyn.xfile;

/**
 * 下拉控件中的一项：类型、显示文字和值
 */
public class ListData {
	private String type;
	private String lable;
	private String value;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLable() {
		return lable;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
