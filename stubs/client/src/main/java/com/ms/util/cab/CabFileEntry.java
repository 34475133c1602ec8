/*
 * 替代件（stubs）：代替微软 Java SDK 的 CAB 工具包 com.ms.util.cab 中的文件条目。
 * 名称中的目录用 '/' 分隔。
 */
package com.ms.util.cab;

import java.util.Date;

public class CabFileEntry {
	private String name;
	private Date date;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
