/*
 * Runs a multi-table transformation through an in-memory HSQLDB database. transform clears the
 * output table, strips square brackets from the static rules and gets one select statement from
 * ScritpGenerator. It then loads every input table into the database, runs the statement and
 * inserts each result row into the output table, which it returns. All statements share one
 * Statement, and the connection is closed in finally. A failing query is rethrown as a
 * RuntimeException.
 */
package com.briraria.passsyn.xfile.complextransform1;

import com.briraria.passsyn.xfile.Condition;
import com.briraria.passsyn.xfile.FieldRelation;
import com.briraria.passsyn.xfile.Rule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 这个类实现 多表的转换
 * 
 */
public class TableTransform {
 
	/**
	 * Copies the list into an array in list order, without reordering, and a null list gives null.
	 */
	private static TableInfo[] sortTables(List<TableInfo> list){
		if(list==null){
			return null;}
		TableInfo[] tables=new TableInfo[list.size()];
		for(int i=0;i<tables.length;i++){
			tables[i]=list.get(i);
		}
		return tables;
	}
	/**
	 * Opens the in-memory database named aname. On any failure it prints the stack trace and
	 * returns null.
	 */
	private static Connection getConnection() {
		Connection con = null;
		try {
			// 加载数据库驱动
			Class.forName("org.hsqldb.jdbcDriver");
			// 获取连接
			String url = "jdbc:hsqldb:mem:aname";
			con = DriverManager.getConnection(url, "sa", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return con;
	}

	/**
	 * 把  《动态规则，静态规则，多个输入表，输出表》 转化成 一个确定的输出表；
	 * @param inputs
	 * @param output
	 * @param staticCon
	 * @param dynamicCon
	 * @return
	 */
	public static TableInfo transform(List<TableInfo> inputs,TableInfo output,List<Rule> staticCon, List<Condition> dynamicCon){
		// 在java程序中使用HYPERSONIC
		output.clearTable();
		TableInfo[] inputtables=sortTables(inputs);
		List<Rule> rules=new ArrayList<Rule>();
		System.out.println(staticCon.size());
		// []在静态规则里面不合法，去掉
		for( int i = 0 ; staticCon != null && i< staticCon.size();i++){
			Rule rule = staticCon.get(i);
			String targetText = "";
			String expressText = "";
			targetText = rule.getTarget();
			expressText =  rule.getExpress();
			// Brackets are removed from both sides, so s:[a] becomes s:a, and each pair is rebuilt
			// as a new FieldRelation.
			targetText = targetText.replace("[","");
			expressText = expressText.replace("[","");
			targetText = targetText.replace("]","");
			expressText = expressText.replace("]","");
			FieldRelation relation =  new FieldRelation(targetText,expressText); 
			rules.add(relation);
		}
		Rule[] staticCons=null;
		// With no rules the array stays null, which the generator accepts because its rule loops
		// check for null.
		if(rules!=null&&rules.size()>0) staticCons=	rules.toArray(new Rule[0]);
		Condition[] dynamicCons=null;
		if(dynamicCon!=null){
			dynamicCon = LeachTableInfo.DisposeDynamic(dynamicCon);
			dynamicCons = dynamicCon.toArray(new Condition[0]);
		}
		// 获取到 规则
		ScritpGenerator scritpGenerator = new ScritpGenerator();
		String transformScript = scritpGenerator.generateScript(staticCons, dynamicCons, inputtables,output);

		Connection connection = getConnection();
		try {
			Statement stmt = connection.createStatement();
			// 创建表 并且把内存中的数据插入到数据库中
			CreateTableSQL createSQL=new CreateTableSQL();
			
			int i = 0 ;
			for( i = 0 ; i < inputtables.length ; i++){
				System.out.println("drop table _" +inputtables[i].getId()+";");
				try {
					// Tables left in the same named in-memory database by an earlier call are
					// dropped first, and the error for a table that does not exist is ignored.
					stmt.executeUpdate("drop table _" +inputtables[i].getId()+";");
					System.out.println("drop table _" +inputtables[i].getId()+" OK" );
					
				} catch (Exception e) {
				}
			}
			for (i = 0 ; i < inputs.size(); i++) {
				System.out.println(createSQL.createSQL(inputtables[i]));
				stmt.executeUpdate(createSQL.createSQL(inputtables[i]));
				// Row positions passed to insertSQL start at 1, with one insert statement per row
				// up to getCounter().
				for ( int j = 0; j < inputtables[i].getCounter();j++){
					System.out.println(createSQL.insertSQL(inputtables[i],j+1));
					stmt.executeUpdate(createSQL.insertSQL(inputtables[i],j+1));
				}
				
			}
			// 给出转换的脚本  并且执行该脚本
			System.out.println("the SQL is:" + transformScript);
			/*数据插入成功*******************************************************/

			
			try {
				ResultSet rs = stmt.executeQuery(transformScript);
				String[] names = output.getColNames().toArray(new String[0]);
				while (rs.next()) {
					Map<String, String> map =new HashMap<String, String>();
					for ( i = 0; i < names.length; i++) {
						// 判断是否空值
						if (rs.getString("_" + names[i]) != null) {
							String value = rs.getString("_" + names[i]);
							System.out.print("| " + value);
							map.put(names[i], value);
						} else {
							map.put(names[i], "");
						}
					}
					System.out.print("|");
					System.out.println();
					
					//添加到output table中
					output.insertRow(map);
				}
				// After a successful query the input tables are dropped again, with any failure
				// ignored.
				for (i = 0; i < inputtables.length; i++) {
					try {
						stmt.executeUpdate("drop table _" +inputtables[i].getId()+";");
						System.out.println("drop table _" +inputtables[i].getId()+" OK;" );
					} catch (Exception e) {
					}
					
				}
			} catch (Exception e) {
				System.out.println("SQL语句错误");
				e.printStackTrace();
				// 转换失败不能当作成功返回
				throw new RuntimeException(e);
			}					
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// 关闭连接，同时释放语句和结果集
			try {
				connection.close();
			} catch (Exception e) {
			}
		}
		return output;
	}
	/**
	 * Marks a bracketed column with an underscore and drops the brackets, so s:[a] becomes s:_a.
	 * Null is returned as it is, and inputs is not read.
	 */
	private static String disposeDynam(String express , List<TableInfo> inputs ){
		if(express == null ){
			return express;
		}
		express = express.replace(":[", ":_[");
		express = express.replace("[", "");
		express = express.replace("]", "");
		return express;
		
	}
	
 

	public static void main(String[] args) {

	}

}
