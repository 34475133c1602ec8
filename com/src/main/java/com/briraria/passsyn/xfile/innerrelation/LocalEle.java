/*
 * Plain holder of four string properties, head, trail, born and derive. Each is stored and
 * returned unchanged by its own getter and setter, and stays null until set.
 */
package com.briraria.passsyn.xfile.innerrelation;

public class LocalEle {
	private String head;
	private String trail;
	private String born;
	private String derive;
	
	public String getHead() {
		return head;
	}
	public void setHead(String head) {
		this.head = head;
	}
	public String getTrail() {
		return trail;
	}
	public void setTrail(String trail) {
		this.trail = trail;
	}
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
