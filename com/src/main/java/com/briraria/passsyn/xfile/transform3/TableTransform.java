/*
 * Fills an output table from input tables by running SQL in an in-memory HSQLDB database.
 * transform rewrites each "tableId:field" reference in static rules and dynamic conditions through
 * the tables' dictionary maps, with disposeDynam handling the conditions. ScritpGenerator then
 * builds one query from the rewritten rules. Each input table is created and filled as a database
 * table named by its id with a leading underscore, the query runs, and every result row is copied
 * into output.
 */
package com.briraria.passsyn.xfile.transform3;

import com.briraria.passsyn.xfile.complextransform1.ColumnDef;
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
 * 用于处理表的转换
 *
 * 规则中的字段以 "表名:字段名" 的形式表示
 */
public class TableTransform {

	/**
	 * 将TableInfo列表转换为数组
	 * @param list
	 * @return
	 */
	private static TableInfo[] sortTables(List<TableInfo> list) {
		// A null list gives null, not an empty array; otherwise the array keeps the list's order.
		if (list == null)
			return null;
		TableInfo[] tables = new TableInfo[list.size()];
		for (int i = 0; i < tables.length; i++) {
			tables[i] = list.get(i);
		}
		return tables;
	}

	/**
	 * 获取连接
	 *
	 * @return java.sql.Connection
	 */
	private static Connection getConnection() {
		// On any failure, such as a missing driver class or a refused connection, the stack trace
		// is printed and null is returned.
		Connection con = null;
		try {
			// Loading the driver class registers it with DriverManager before the connection is
			// requested.
			Class.forName("org.hsqldb.jdbcDriver");
			// The mem: URL keeps the database in this JVM's memory rather than in files.
			String url = "jdbc:hsqldb:mem:aname";
			con = DriverManager.getConnection(url, "sa", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return con;
	}

	/**
	 *
	 * @param inputs 输入表
	 * @param output 输出表
	 * @param staticCon 静态规则
	 * @param dynamicCon 动态规则
	 * @return 根据表的结构，和施加在表结构上的规则，得到表的实例的转换后的表
	 */
	public static TableInfo transform(List<TableInfo> inputs, TableInfo output, List<Rule> staticCon, List<Condition> dynamicCon) {

		// Clearing first makes the query result replace the table's earlier rows instead of adding
		// to them.
		output.clearTable();// 清空output中所有数据行
		TableInfo[] inputtables = TableTransform.sortTables(inputs);

		// 规则合并*******************************************************
		List<Rule> rules = new ArrayList<Rule>();
		// A null staticCon adds no rules; each rule becomes a new FieldRelation, and the original
		// Rule is not changed.
		for (int i = 0; staticCon != null && i < staticCon.size(); i++) {
			Rule rule = staticCon.get(i);
			String target = rule.getTarget();
			String express = rule.getExpress();
			// 将规则目标中的字段名替换为字典中的名称
			int colonIndex = target.indexOf(':');
			// A target without a colon is kept as given. For example, "t1:name" with t1's
			// dictionary mapping name to col_name becomes "t1:col_name".
			if (colonIndex >= 0) {
				String tableId = target.substring(0, colonIndex);
				String fieldName = target.substring(colonIndex + 1);
				// 遍历输入表
				for (int j = 0; j < inputs.size(); j++) {
					TableInfo table = inputs.get(j);
					if (tableId.equals(table.getId())) {
						Map<String, String> dictionaryMap = table.getDictionaryMap();
						String value = dictionaryMap.get(fieldName);
						if (value != null) {
							fieldName = value;
							target = tableId + ":" + fieldName;
						}
					}
				}
				// 转换表
				TableInfo table = output;
				// The output table is checked after the inputs, so if an input dictionary already
				// renamed fieldName, the output dictionary is looked up with that new name.
				if (tableId.equals(table.getId())) {
					Map<String, String> dictionaryMap = table.getDictionaryMap();
					String value = dictionaryMap.get(fieldName);
					if (value != null) {
						fieldName = value;
						target = tableId + ":" + fieldName;
					}
				}
			}

			// 将规则源表达式中的字段名替换为字典中的名称
			colonIndex = express.indexOf(':');
			if (colonIndex >= 0) {
				String expressCopy = express;
				// Each pass reads the table id and field name around the first colon of
				// expressCopy, then cuts expressCopy after that colon, so express can be rewritten
				// while the scan still walks the unchanged text.
				for (int index = 0; expressCopy.indexOf(':') != -1; index++) {
					String tableId = Util_lbq.upSubString(':', expressCopy);
					String fieldName = Util_lbq.lowSubString(':', expressCopy);
					index = expressCopy.indexOf(':');
					if (index == -1) {
						break;
					}
					expressCopy = expressCopy.substring(index + 1);
					// 遍历输入表
					for (int j = 0; j < inputs.size(); j++) {
						TableInfo table = inputs.get(j);
						if (tableId.equals(table.getId())) {
							Map<String, String> dictionaryMap = table.getDictionaryMap();
							String value = dictionaryMap.get(fieldName);
							if (value != null) {
								// replaceAll treats the built text as a regular expression,
								// bounded by NAME_START and NAME_END, and replaces every
								// occurrence in express at once.
								express = express.replaceAll(Util_lbq.NAME_START + tableId + ":" + fieldName + Util_lbq.NAME_END, tableId + ":" + value);
							}
						}
					}
					// 转换表
					TableInfo table = output;
					if (tableId.equals(table.getId())) {
						Map<String, String> dictionaryMap = table.getDictionaryMap();
						String value = dictionaryMap.get(fieldName);
						if (value != null) {
							express = express.replaceAll(Util_lbq.NAME_START + tableId + ":" + fieldName + Util_lbq.NAME_END, tableId + ":" + value);
						}
					}
				}
			}

			FieldRelation relation = new FieldRelation(target, express);
			rules.add(relation);
		}

		// With no rules, staticCons stays null and null is what the generator receives.
		Rule[] staticCons = null;
		if (rules != null && rules.size() > 0) {
			staticCons = rules.toArray(new Rule[0]);
		}

		Condition[] dynamicCons = null;
		if (dynamicCon != null)
			dynamicCons = dynamicCon.toArray(new Condition[0]);

		// 将动态条件的每个字段改成数据库字段,加上_
		for (int i = 0; dynamicCons != null && i < dynamicCons.length; i++) {
			// toArray copies references only, so the caller's Condition objects are rewritten in
			// place.
			dynamicCons[i].setExpression(disposeDynam(dynamicCons[i].getExpression(), inputs));

			// After the field rewrite, "a==b" becomes the SQL comparison "a=b".
			String express = dynamicCons[i].getExpression().replace("==", "=");
			dynamicCons[i].setExpression(express);
		}

		// 通过规则生成脚本*******************************************************
		String transformScript = new ScritpGenerator().generateScript(staticCons, dynamicCons, inputtables, output);

		try (Connection con = TableTransform.getConnection()) {
			Statement stmt = con.createStatement();
			CreateTableSQL createSQL = new CreateTableSQL();

			// 删除所有临时数据表*******************************************************
			for (int i = 0; i < inputtables.length; i++) {
				System.out.println("drop table _" + inputtables[i].getId());
				try {
					// Drop errors are ignored so a table that does not exist yet does not stop the
					// run.
					stmt.executeUpdate("drop table _" + inputtables[i].getId());
					System.out.println("drop table _" + inputtables[i].getId() + " OK");
				} catch (Exception e) {
				}
			}

			// 创建所有输入表，并将属性填充
			for (int i = 0; i < inputs.size(); i++) {
				System.out.println(createSQL.createSQL(inputtables[i]));
				stmt.executeUpdate(createSQL.createSQL(inputtables[i]));
				// Rows are passed to insertSQL numbered from 1 up to getCounter().
				for (int j = 0; j < inputtables[i].getCounter(); j++) {
					System.out.println(createSQL.insertSQL(inputtables[i], j + 1));
					stmt.executeUpdate(createSQL.insertSQL(inputtables[i], j + 1));
				}
			}

			// 生成出来的结果*******************************************************
			System.out.println("the SQL is:" + transformScript);

			// 将结果保存进output
			try {
				ResultSet rs = stmt.executeQuery(transformScript);
				String[] names = output.getColNames().toArray(new String[0]);
				while (rs.next()) {
					Map<String, String> map = new HashMap<String, String>();// 将一行的数据的所有属性，名称，值，保存在map中
					// 得到输出表的列定义
					Map<String, ColumnDef> columnDefs = output.getColumnDefs();
					for (int i = 0; i < names.length; i++) {
						// A column whose value is null is left out of the row map entirely.
						if (rs.getString("_" + names[i]) != null) {
							String value = rs.getString("_" + names[i]);
							// 布尔类型的空值按false处理
							if (columnDefs.get(names[i]).getType().equals("boolean")) {
								if (value.equals("")) {
									value = "false";
								}
							}
							System.out.print("| " + value);
							map.put(names[i], value);
						}
					}
					System.out.print("|");
					System.out.println();
					output.insertRow(map);
				}

				// 删除所有临时数据表*******************************************************
				for (int i = 0; i < inputtables.length; i++) {
					try {
						stmt.executeUpdate("drop table _" + inputtables[i].getId());
						System.out.println("drop table _" + inputtables[i].getId() + " OK");
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				// 查询或读取结果失败时抛出，不把不完整的输出当作转换结果
				throw new RuntimeException("SQL语句错误", e);
			}
		} catch (SQLException e) {
			// 建表或插入数据失败时抛出
			throw new RuntimeException(e);
		}

		return output;
	}

	/**
	 * Rewrites each "tableId:field" whose table is an input with a dictionary entry into
	 * "tableId:_value", the column name used in the database; output tables are not consulted. A
	 * null expression is returned as is.
	 */
	private static String disposeDynam(String express, List<TableInfo> inputs) {
		if (express == null) {
			return express;
		}

		// 将动态条件的每个字段改成数据库字段,加上_
		String tableId = "";
		String fieldName = "";
		int colonIndex = -1;
		String expreCopy = express;
		colonIndex = expreCopy.indexOf(':');
		// colonIndex is taken from the text before it is cut, so each pass moves past exactly one
		// colon.
		while (expreCopy != null && colonIndex != -1) {
			tableId = Util_lbq.upSubString(':', expreCopy);
			fieldName = Util_lbq.lowSubString(':', expreCopy);
			expreCopy = expreCopy.substring(colonIndex + 1);
			colonIndex = expreCopy.indexOf(':');
			for (int j = 0; j < inputs.size(); j++) {
				TableInfo table = inputs.get(j);
				if (tableId.equals(table.getId())) {
					Map<String, String> dictionaryMap = table.getDictionaryMap();
					String value = dictionaryMap.get(fieldName);
					if (value != null) {
						express = express.replaceAll(Util_lbq.NAME_START + tableId + ":" + fieldName + Util_lbq.NAME_END, tableId + ":" + "_" + value);
					}
				}
			}
		}
		// References with no dictionary entry are returned as written.
		return express;
	}

	public static void main(String[] args) {
	}

}
