/*
 * Builds HSQLDB CREATE TABLE and INSERT statements for a TableInfo and prefixes the table name and
 * every column name with an underscore. Both methods take column order from the key set of the
 * first data row, or from getColNames when no row can be read. Because they derive it the same
 * way, each insert's columns line up with the create. Each column's ColumnDef decides its SQL type
 * and how its value is written as a literal.
 */
package com.briraria.passsyn.xfile.complextransform1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateTableSQL {
	/*
	 * 功能：根据提供的表结构生成SQL中的建表语句
	 * 输入：表结构
	 * 输出：CREATE表语句
	 */
	public String createSQL(TableInfo tabel){
		String sql="";
		//如果这个表没有表名，那么不生成sql
		if(tabel.getId().equals("")){
			return "";
		}
		String tableName=tabel.getId();
		
		sql="create table _"+tableName+"(\n";
		//优先取第一行数据的字段名，取不到时用表结构中的字段名
		String[] colNames;
		try {
			// When there are no rows, get(0) throws and the structure's column names are used
			// instead.
			colNames=tabel.getDatas().get(0).keySet().toArray(new String[0]);
		} catch (Exception e) {
			colNames=tabel.getColNames().toArray(new String[0]);
		}
		
		Map<String,ColumnDef> coldefs=tabel.getColumnDefs();
		//获取到所有的属性名后，来干实事
		for(int i=0;i<colNames.length;i++){
			ColumnDef columnDef=coldefs.get(colNames[i]);
			// Example: a binary column of length 20 named img becomes "_img  varchar(20) ,", so
			// binary data is declared as text.
			if(columnDef!=null&&(columnDef.getType().equals("varchar")||columnDef.getType().equals("binary"))&&columnDef.getLength()!=0){
				colNames[i]="_"+colNames[i]+"  "+"varchar("+columnDef.getLength()+") ,\n";
			}else{
				//没有列定义的字段按字符串建列，与插入时一致
				colNames[i]="_"+colNames[i]+" "+(columnDef==null?"varchar":columnDef.getType())+" ,\n";
			}
			sql+=colNames[i];
		}
		// Removes the trailing ",\n" of the last column, leaving "_a varchar " before the closing
		// ");".
		sql=sql.substring(0, sql.length()-2);
		sql+=");";
		return sql;
	}
	/*
	 * 功能：根据提供的表数据里生成SQL中的插入数据语句
	 * 输入：表结构，第几条数据（从1开始记录）
	 * 输出：Insert语句
	 */
	public String insertSQL(TableInfo tabel,int position){
		// The position is 1-based. Zero, negative or beyond getCounter gives an empty string.
		if(position<=0||position>tabel.getCounter()){
			return "";
		}
		String sql="";
		String insertColNames="";
		String insertColDatas="";
		
		if(tabel.getId().equals("")){
			return "";
		}
		//获取到数据表表名
		String tableName=tabel.getId();
		
		insertColNames+="insert into "+"_"+tableName+"(";
		//获取到数据表各行数据
		List<Map<String,String>> alldata=tabel.getDatas();
		//获取到各字段名
		String[] colNames;
		try {
			colNames=tabel.getDatas().get(0).keySet().toArray(new String[0]);
		} catch (Exception e) {
			colNames=tabel.getColNames().toArray(new String[0]);
		}
		// All names but the last get a trailing comma, and the last is added on its own.
		for(int i=0;i<colNames.length-1;i++){
			insertColNames+="_"+colNames[i]+",";			
		}
		insertColNames+="_"+colNames[colNames.length-1];
		insertColNames+=") values(";
		
		Map<String,String> data=alldata.get(position-1);
		insertColDatas="";
		Map<String,ColumnDef> coldefs=tabel.getColumnDefs();
		for(int i=0;i<colNames.length-1;i++){
			data=alldata.get(position-1);
			ColumnDef columnDef=coldefs.get(colNames[i]);
			// Binary values are never copied. They become '' here, and null when binary is the
			// last column.
			if(columnDef!=null && columnDef.getType().equals("binary")){
				insertColDatas+="''"+",";
			}else if(columnDef!=null && isTime(columnDef.getType())){
				String colData=data.get(colNames[i]);
				// An empty time or number value becomes SQL null instead of ''.
				if(colData.equals("")){
					insertColDatas+="null"+",";
				}else{
					insertColDatas+="'"+escapeQuote(colData)+"',";
				}
			}else if(columnDef!=null && isNumber(columnDef.getType())){
				String colData=data.get(colNames[i]);
				if(colData.equals("")){
					insertColDatas+="null"+",";
				}else{
					insertColDatas+=numberLiteral(colData)+",";
				}
			}else if(columnDef!=null && columnDef.getType().equals("boolean")){
				String colData=data.get(colNames[i]);
				insertColDatas+=booleanLiteral(colData)+",";
			}else{
				String colData=data.get(colNames[i]);
				insertColDatas+="'"+escapeQuote(colData)+"',";
			}
		}
		//留下最后一个各字段，好在后面不加逗号
		ColumnDef columnDef=coldefs.get(colNames[colNames.length-1]);
		if(columnDef!=null && columnDef.getType().equals("binary")){
			insertColDatas+="null);\n";
		}else if(columnDef!=null && (isTime(columnDef.getType())||isNumber(columnDef.getType()))){
			String colData=data.get(colNames[colNames.length-1]);
			if(colData.equals("")){
				insertColDatas+="null);\n";
			}else if(isTime(columnDef.getType())){
				insertColDatas+="'"+escapeQuote(colData)+"');\n";
			}else{
				insertColDatas+=numberLiteral(colData)+");\n";
			}
		}else if(columnDef!=null && columnDef.getType().equals("boolean")){
			String colData=data.get(colNames[colNames.length-1]);
			insertColDatas+=booleanLiteral(colData)+");\n";
		}
		else{
			String lsvalue=data.get(colNames[colNames.length-1]);
			insertColDatas+="'"+escapeQuote(lsvalue)+"');\n";
		}
		
		//将INSERT INTO 前的字符串以及其后的各字段名和字段值构成的字符串连接构成完整的SQL语句
		//如：insert into table(a,b,c)values('a','b','c');
		sql=sql+insertColNames+insertColDatas;
		return sql;
	}
	/*
	 * 功能：转义字符串常量中的单引号
	 */
	private static String escapeQuote(String value){
		if(value==null){
			return null;
		}
		// Example: O'Neil becomes O''Neil, which is valid inside a single-quoted SQL literal.
		return value.replace("'", "''");
	}
	/*
	 * 功能：生成数值常量，非数值时作为字符串常量
	 */
	private static String numberLiteral(String value){
		try {
			// BigDecimal only checks the format. "12.5" is written unquoted, while "abc" becomes
			// 'abc'.
			new java.math.BigDecimal(value);
			return value;
		} catch (NumberFormatException e) {
			return "'"+escapeQuote(value)+"'";
		}
	}
	/*
	 * 功能：生成布尔常量，非true/false时作为字符串常量
	 */
	private static String booleanLiteral(String value){
		// The check ignores case, so "TRUE" is written bare; any other value is quoted.
		if(value!=null&&(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false"))){
			return value;
		}
		return "'"+escapeQuote(value)+"'";
	}
	/*
	 * 功能：判断是否为常在SQL中用到的时间类型
	 */
	private static boolean isTime(String mayTime){
		// The comparison is case-sensitive, so "DateTime" does not count as a time type.
		if(!mayTime.equals("dateTime")&&!mayTime.equals("date")&&!mayTime.equals("time")){
			return false;
		}
		return true;
	}
	/*
	 * 功能：判断是否为常在SQL中用到的数值型
	 */
	private static boolean isNumber(String mayN){
		if(!mayN.equals("int")&&!mayN.equals("double")){
			return false;
		}
		return true;
	}
	public static void main(String[] args){
	}
}
