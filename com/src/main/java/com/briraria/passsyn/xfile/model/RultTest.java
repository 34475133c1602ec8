/*
 * Runs an SQL string on a statement from DBUtils; it returns true if execute throws nothing, and
 * otherwise prints the exception and returns false.
 */
package com.briraria.passsyn.xfile.model;

import java.sql.Statement;

public class RultTest {
	

	/**
	 * 验证Rull是否成功
	 * 
	 * @param express
	 * @return 执行成功返回 true
	 */
	public static boolean validate(String express) {

		boolean ret = true;
		try {
			Statement stmt = DBUtils.createStatement();

			stmt.execute(express);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
}
