/*
 * Plain holder of two string properties, born and driver, stored and returned unchanged by paired
 * getters and setters.
 */
package com.briraria.passsyn.xfile.innerrelation;

/**
 * 此类对应在InforPath中具有与文件中某一个文件具有对应关系的次域结构中的最小次域元素
 * 与其对应的文件中的元素
 */

public class TargetObject {
	private String born;
	private String driver;
	
	
	public String getBorn() {
		return born;
	}
	public void setBorn(String born) {
		this.born = born;
	}
	public String getDriver() {
		return driver;
	}
	public void setDriver(String driver) {
		this.driver = driver;
	}
}
