/*
 * Turns a TableInfo into SQL text. createSQL builds a create table statement from the column names
 * and their ColumnDef types, and insertSQL builds one insert statement for a single data row
 * chosen by a 1-based position. Table and column names get a leading underscore, and values go
 * through escape before being quoted.
 */
package com.briraria.passsyn.xfile.transform3;

import com.briraria.passsyn.xfile.complextransform1.ColumnDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateTableSQL {

	public String createSQL(TableInfo tabel){
		String sql="";
		int i = 0;
		// An empty id gives an empty string instead of SQL.
		if(tabel.getId().equals("")){
			return "";
		}
		String tableName = tabel.getId();
		sql = "create table _"+tableName+"(\n";
		String[] strArray = tabel.getColNames().toArray(new String[0]);
		
		// 创建表相关操作
		Map<String, ColumnDef> defs =  tabel.getColumnDefs();
		for(i=0;i<strArray.length;i++){
			// Every listed column needs a ColumnDef. varchar or binary with a nonzero length
			// become varchar(n), anything else keeps its type name; e.g. binary of length 20 for
			// column a gives "_a  varchar(20) ,".
			ColumnDef def = defs.get(strArray[i]);
			if( (def.getType().equals("varchar") || 
					def.getType().equals("binary")) && 
					def.getLength() != 0) {
				strArray[i] = "_"+strArray[i]+
				"  varchar("+def.getLength()+") ,\n";
			}else{
				strArray[i]="_"+strArray[i]+" "+def.getType()+" ,\n";
			}
			sql += strArray[i];
		}
		
		// Drops the comma and newline after the last column before closing the bracket.
		sql = sql.substring(0,sql.length()-2);
		sql += ");";
		
		return sql;
	}
	
	public String insertSQL(TableInfo tabel,int position){
		// position counts from 1 and may not exceed getCounter; the row used is
		// getDatas().get(position - 1).
		if(position <= 0 || position > tabel.getCounter()) return "";
		String sql="";
		String sql2="";
		String sql1="";
		if(tabel.getId().equals("")){
			return "";
		}
		String tableName = tabel.getId();
		sql1+="insert into "+"_"+tableName+"(";
		List<Map<String, String>> all= tabel.getDatas();
		String[] strarray = tabel.getColNames().toArray(new String[0]);
		for(int i=0;i<strarray.length-1;i++){
			sql1+="_"+strarray[i]+",";
		}
		sql1+="_"+strarray[strarray.length-1];
		sql1+=") values(";
		Map<String, String> data = all.get(position-1);
		sql2="";
		// 数据构建
		Map<String,ColumnDef> defs = tabel.getColumnDefs();
		// All columns but the last end with a comma; the last is handled after the loop so it can
		// close with ");".
		for(int i=0;i<strarray.length-1;i++){
			
			data = all.get(position-1);
			ColumnDef def = defs.get(strarray[i]);
			
			// binary columns always get null; time and number types get null for an empty value
			// and a quoted value otherwise, so int 5 becomes '5'; other types, or columns without
			// a ColumnDef, are always quoted.
			if(null != def && def.getType().equals("binary")){
				sql2 += "null,";
			}
			else if(null != def && isTime(def.getType())){
				String value = data.get(strarray[i]);
				if(value.equals("")){
					sql2 += "null,";
				}else{
					sql2 += "'"+escape(data.get(strarray[i]))+"',";
				}
			}
			else if(null != def && isNumber(def.getType())){
				String value = data.get(strarray[i]);
				if(value.equals("")){
					sql2 += "null,";
				}else{
					sql2 += "'"+escape(value)+"',";
				}
			}else{
				sql2 += "'"+escape(data.get(strarray[i]))+"',";
			}
		}
		ColumnDef def = defs.get(strarray[strarray.length-1]);
		if(null != def && def.getType().equals("binary")){
			sql2 += "null);\n";
		}else if(null != def && (isTime(def.getType()) || isNumber(def.getType()))){
			String value = data.get(strarray[strarray.length-1]);
			if(value.equals("")){
				sql2 += "null);\n";
			}else{
				sql2 += "'"+escape(value)+"');\n";
			}
		}else{
			sql2 += "'"+escape(data.get(strarray[strarray.length-1]))+"');\n";
		}
		
		sql+=sql1+sql2;
		return sql;
	}
	
	// 转义单引号，防止值破坏SQL语句
	private static String escape(String value) {
		// For example O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}
	
	private static boolean isTime(String mayTime) {
		// Exact, case-sensitive match on dateTime, date or time.
		if(mayTime.equals("dateTime")
				||mayTime.equals("date")
				||mayTime.equals("time")) {
			return true;
		}else{
			return false;
		}
	}
	
	private static boolean isNumber(String mayN) {
		// Only int and double count as numbers.
		if(mayN.equals("int")
				||mayN.equals("double")) {
			return true;
		}
		
		return false;
	}
	
	public static void main(String[] args) {

	}
	

}
