/*
 * Pairs a field name with one access flag; AccessControl uses the name as its lookup key.
 */
package com.briraria.passsyn.xfile;

public class Permission {

	public enum AccessFlag{READONLY,WRITEABLE,INVISIBLE,NORMAL,SIGN};
	
	private String filedName;
	
	private AccessFlag flag;
	
	public Permission(String fieldName,AccessFlag flag){
		this.filedName = fieldName;
		this.flag = flag;
	}

	public String getFiledName() {
		return filedName;
	}

	public AccessFlag getFlag() {
		return flag;
	}
	
}
