/*
 * Data-object labels for valid and invalid certificates.
 */
package com.briraria.xfilesecurity;

public class TokenSourceConstant {
	/**
	 * 有效证书0标签
	 */
	public static final String VALID = "vaild";
	/**
	 * 无效证书0标签
	 */
	public static final String INVALID = "invaild";
	
}
