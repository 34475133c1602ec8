/*
 * Builds SQL text from a TableInfo: createSQL writes a CREATE TABLE statement from the column
 * names and their ColumnDef types, and insertSQL writes one INSERT for a 1-based row of the
 * table's data. Both put an underscore before the table name and every column name, and both
 * return an empty string when the table id is empty. insertSQL finds each column's value through
 * refDicMap, which maps a column name to the key used in the row map. It then formats the value by
 * column type with the private escape, numberLiteral, isTime and isNumber helpers.
 */
package com.briraria.passsyn.xfile.complextransform;

import com.briraria.passsyn.xfile.complextransform1.ColumnDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateTableSQL {

	public CreateTableSQL() {
	}

	/**
	 * @param tabel
	 * @return 返回创建表时的SQL语句
	 */
	public String createSQL(TableInfo tabel) {
		String sql = "";
		int i = 0;

		if (tabel.getId().equals("")) {
			return "";
		}

		String tableName = tabel.getId();

		// Example: id "t1" gives "create table _t1(\n".
		sql = "create table _" + tableName + "(\n";

		String[] strArray = tabel.getColNames().toArray(new String[0]);
		Map<String, ColumnDef> columnDefs = tabel.getColumnDefs();

		// Columns follow the order of getColNames, and each name needs an entry in getColumnDefs
		// because columnDef is used without a null check.
		for (i = 0; i < strArray.length; i++) {
			ColumnDef columnDef = columnDefs.get(strArray[i]);
			// Varchar and binary columns with a nonzero length both become varchar(length); e.g.
			// column "pic" of type binary and length 20 gives "_pic  varchar(20) ,\n". With length
			// 0 the else branch writes the raw type name instead.
			if ((columnDef.getType().equals("varchar") || columnDef.getType()
					.equals("binary"))
					&& columnDef.getLength() != 0) {
				strArray[i] = "_" + strArray[i] + "  varchar("
						+ columnDef.getLength() + ") ,\n";
			} else {
				strArray[i] = "_" + strArray[i] + " " + columnDef.getType()
						+ " ,\n";
			}
			sql += strArray[i];
		}

		// 去除最后一个逗号
		sql = sql.substring(0, sql.length() - 2);

		// Every column entry ends with " ,\n", so cutting two characters leaves one space before
		// the closing ");", e.g. "_a int );".
		sql += ");";

		return sql;
	}

	/**
	 * 当position参数越界时直接返回空串
	 * 
	 * @param tabel
	 * @param position
	 * @return 返回执行的insert语句
	 */
	public String insertSQL(TableInfo tabel, int position) {
		// position is 1-based: only 1..getCounter() is accepted, and row position-1 of getDatas is
		// read.
		if ((position <= 0)
				|| (position > tabel.getCounter())) {
			return "";
		}

		String sql = "";
		String sql2 = "";
		String sql1 = "";

		if (tabel.getId().equals("")) {
			return "";
		}

		String tableName = tabel.getId();
		sql1 += "insert into " + "_" + tableName + "(";

		List<Map<String, String>> list = tabel.getDatas();

		Map<String, String> refDicMap = tabel.getRefDicMap();
		String[] names = tabel.getColNames().toArray(new String[0]);

		// All names but the last get a trailing comma and the last is appended alone, so at least
		// one column name is required.
		for (int i = 0; i < names.length - 1; i++) {
			sql1 += "_" + names[i] + ",";
		}
		sql1 += "_" + names[names.length - 1];

		sql1 += ") values(";

		Map<String, String> map = list.get(position - 1);

		sql2 = "";
		Map<String, ColumnDef> columnDefs = tabel.getColumnDefs();
		// This loop covers every column but the last, which is handled after it so the statement
		// can close with ");\n" instead of a comma.
		for (int i = 0; i < names.length - 1; i++) {
			map = list.get(position - 1);
			ColumnDef columnDef = columnDefs.get(names[i]);
			// Binary columns insert null whatever the row holds.
			if (columnDef != null && columnDef.getType().equals("binary")) {
				sql2 += "null,";
				continue;
			} else if (columnDef != null && isTime(columnDef.getType())) {
				String keyname = refDicMap.get(names[i]);
				String value = map.get(keyname);
				// For time and number columns an empty string becomes SQL null; the value must not
				// be null, since equals is called on it.
				if (value.equals("")) {
					sql2 += "null,";
				} else {
					sql2 += "'" + escape(value) + "',";
				}

				continue;
			} else if (columnDef != null && isNumber(columnDef.getType())) {
				String keyname = refDicMap.get(names[i]);
				String value = map.get(keyname);
				if (value.equals("")) {
					sql2 += "null,";
				} else {
					// e.g. " 007 " is written unquoted as 7, while "abc" falls back to the quoted
					// 'abc'.
					sql2 += numberLiteral(value) + ",";
				}

				continue;
			} else {
				// Columns without a ColumnDef, or of any other type, are written as quoted text
				// with single quotes doubled.
				String keyname = refDicMap.get(names[i]);
				String value = map.get(keyname);
				sql2 += "'" + escape(value) + "',";
			}
		}

		String lskeyname = refDicMap.get(names[names.length - 1]);
		String lsvalue = map.get(lskeyname);
		// 最后一列与上面各列一样按类型取值
		ColumnDef lsColumnDef = columnDefs.get(names[names.length - 1]);
		// The last column follows the same type rules: binary, or an empty time or number value,
		// gives null.
		if (lsColumnDef != null && (lsColumnDef.getType().equals("binary")
				|| ((isTime(lsColumnDef.getType()) || isNumber(lsColumnDef.getType())) && lsvalue.equals("")))) {
			sql2 += "null);\n";
		} else if (lsColumnDef != null && isNumber(lsColumnDef.getType())) {
			sql2 += numberLiteral(lsvalue) + ");\n";
		} else {
			sql2 += "'" + escape(lsvalue) + "');\n";
		}

		sql += sql1 + sql2;
		return sql;
	}

	// 转义字符串中的单引号，null原样返回
	private static String escape(String value) {
		if (value == null) {
			return null;
		}
		// Doubling single quotes keeps a value such as O'Neil inside the literal as 'O''Neil'.
		return value.replace("'", "''");
	}

	// 数值按数字字面量输出，无法解析为数字时按字符串输出
	private static String numberLiteral(String value) {
		try {
			return new java.math.BigDecimal(value.trim()).toString();
		} catch (NumberFormatException e) {
			return "'" + escape(value) + "'";
		}
	}

	/**
	 * Only the exact, case-sensitive names dateTime, date and time count as time types.
	 */
	private static boolean isTime(String mayTime) {
		if (mayTime.equals("dateTime") || mayTime.equals("date")
				|| mayTime.equals("time")) {
			return true;
		}
		return false;
	}

	/**
	 * Only int and double count as number types.
	 */
	private static boolean isNumber(String mayN) {
		if (mayN.equals("int") || mayN.equals("double")) {
			return true;
		}
		return false;
	}

	public static void main(String[] args) {

	}
}
