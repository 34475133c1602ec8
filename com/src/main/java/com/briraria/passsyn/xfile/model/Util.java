/*
 * Creates an id made of x followed by a random UUID's hex digits with the dashes removed.
 */
package com.briraria.passsyn.xfile.model;

import java.util.UUID;

public class Util {

	/**
	 * 生成唯一标识，用作目录名、XML前缀和SQL表名：字母开头，只含字母和数字
	 */
	public static String createID() {
		return "x" + UUID.randomUUID().toString().replace("-", "");
	}
}
