/*
 * Keeps one lazily opened connection to an in-memory HSQLDB database in a static field and hands
 * out new statements on it. If connecting fails, con stays null and the next call tries again.
 */
package com.briraria.passsyn.xfile.model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * 描述：维护数据库连接以及statement等
 */
public class DBUtils {
	
	/**
	 * 数据库连接
	 */
	private static Connection con=null;
	
	/**
	 * 返回数据库连接
	 * @return 数据库连接<code>Connection</code>
	 */
	public static Connection getConnection(){
		if(con!=null)
			return con;
		try {
			Class.forName("org.hsqldb.jdbcDriver");
			String url = "jdbc:hsqldb:mem:aname";
			con = DriverManager.getConnection(url,"sa","");
			Statement mnt=con.createStatement();
			// The one-row __system__ table lets a plain select evaluate a constant expression,
			// e.g. select 7+8 from __system__ returns one row holding 15.
			mnt.execute("create table __system__ (f int)");
			mnt.execute("insert into __system__ values(0)");
		}catch(Exception e){
			e.printStackTrace();
		}
		return con;
	}
	
	/**
	 * 创建Statement
	 * @return Statement
	 * @throws Exception
	 */
	public static Statement createStatement() throws Exception{
		return getConnection().createStatement();
	}
	public static void main(String[] args){
		try{
		Statement mnt=createStatement();
		mnt.executeQuery("select 7+8 from __system__");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	

}
