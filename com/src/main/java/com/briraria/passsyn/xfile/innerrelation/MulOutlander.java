/*
 * Plain holder of three string properties, head, born and derive. Each is stored and returned
 * unchanged by paired getters and setters, with no checks, and starts as null until set.
 */
package com.briraria.passsyn.xfile.innerrelation;

/**
 * 此类是一个驱动点次域以及此驱动点操作次域的次域（驱动点的次域和次次域） 是同一张
 * Infopath中的单一剖面（组成元素相同），此驱动点产生的字段与
 * 驱动点操作次域的次域没有关联关系（没有建立字段关联，没有公式关联）
 */

public class MulOutlander {
	private String head;
	private String born;
	private String derive;
	
	
	public String getBorn() {
		return born;
	}
	public void setBorn(String born) {
		this.born = born;
	}
	public String getDerive() {
		return derive;
	}
	public void setDerive(String derive) {
		this.derive = derive;
	}
	public String getHead() {
		return head;
	}
	public void setHead(String head) {
		this.head = head;
	}
}
