/*
 * Plain holder of two string properties, born and derive, stored and returned unchanged by paired
 * getters and setters.
 */
package com.briraria.passsyn.xfile.innerrelation;

/**
 * 此类对应在InfoPath中的单一剖面与其中某个对应文件的交叉点（即字段对应的元素指出了文件中的某个元素）
 */

public class SigOutlander {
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
}
