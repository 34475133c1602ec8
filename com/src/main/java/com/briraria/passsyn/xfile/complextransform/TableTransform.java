/*
 * Runs field rules and conditions over a set of input tables by loading the tables into an
 * in-memory HSQLDB database and copying the query result into the output table. transform first
 * rewrites each rule's target and expression, and each condition's expression. In each one it
 * replaces tableId:column references with the column's dictionary name from the matching input or
 * output table. It then asks ScritpGenerator for the query, recreates one underscore-prefixed
 * temporary table per input and inserts every row. Finally it runs the query and puts each result
 * row into output by column name.
 */
package com.briraria.passsyn.xfile.complextransform;

import com.briraria.passsyn.xfile.complextransform1.ColumnDef;
import com.briraria.passsyn.xfile.Condition;
import com.briraria.passsyn.xfile.FieldRelation;
import com.briraria.passsyn.xfile.Rule;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableTransform {
	
	/**
	 * 将表格列表按原顺序转换为数组
	 */
	private static TableInfo[] sortTables(List<TableInfo> listTables)
	{
		// A null list yields null rather than an empty array.
		if(listTables==null)
		{
			return null;
		}
		TableInfo[] sortTables=new TableInfo[listTables.size()];
		for(int i=0;i<sortTables.length;i++)
		{
			sortTables[i]=listTables.get(i);
		}
		return sortTables;
	}

	/**
	 * 连接内存数据库
	 */
	private static Connection getConnection()
	{
		Connection con=null;
		try
		{
			// Loading the driver class registers it with DriverManager before the connection is
			// requested.
			Class.forName("org.hsqldb.jdbcDriver");
			// Every call uses the same named in-memory database, so tables left by an earlier run
			// can still exist; transform drops them before creating new ones.
			String url="jdbc:hsqldb:mem:aname";
			con=DriverManager.getConnection(url,"sa","");
		}
		catch(Exception e)
		{
			// On any failure the trace is printed and null is returned.
			e.printStackTrace();
		}
		return con;
	}
	
	/**
	 * 转换表格，inputs为输入表格，转换结果写入output表格
	 * @return 输出表格
	 */
	public static TableInfo transform(List<TableInfo> inputs,TableInfo output,List<Rule>staticCon,List<Condition> dynamicCon)
	{
		//清空输出表格
		output.clearTable();
		//转为数组
		TableInfo[] inputtables=sortTables(inputs);
				
		// Collects a rewritten FieldRelation for each rule, so the Rule objects in staticCon are
		// not modified.
		List<Rule> rules=new ArrayList<Rule>();
	
		for (int i=0;staticCon!=null&&i<staticCon.size();i++)
		{
			Rule rule=staticCon.get(i);
			String target=rule.getTarget();
			String express=rule.getExpress();
			//在target中找到表格名和字段名
			int colonIndex=target.indexOf(':');
			// A target is expected in the form tableId:column. A target without a colon is passed
			// on unchanged.
			if (colonIndex>=0)//找到了，看当前字段是否有翻译词典
			{
				// Example: target "T1:name", where T1's dictionary maps name to NAME_CN, becomes
				// "T1:NAME_CN".
				String tableId=target.substring(0,colonIndex);
				String columnName=target.substring(colonIndex+1);
				//在input表里面找tableId
				for (int j=0;j<inputs.size();j++)
				{
					TableInfo table=inputs.get(j);
					if (tableId.equals(table.getId()))
					{
						Map<String,String> dictionaryMap=table.getDictionaryMap();
						String value=dictionaryMap.get(columnName);
						if (value!=null)//找到词典中当前tableId:columnName对应的翻译的名字
						{
							columnName=value;
							target=tableId+":"+columnName;
						}	
					}
				}
				//在output表里找tableId
				TableInfo table=output;
				// The output lookup uses columnName as already translated by any matching input
				// table.
				if (tableId.equals(table.getId()))
				{
					Map<String,String> dictionaryMap=table.getDictionaryMap();
					String value=dictionaryMap.get(columnName);
					if (value!=null)//找到词典中当前tableId:columnName对应的翻译的名字
					{
						columnName=value;
						target=tableId+":"+columnName;
					}	
				}	
			}
			//处理表达式中存在的对应字段
			//访问express中的所有:
			colonIndex=express.indexOf(':');	
			if (colonIndex>=0)
			{
				// Each pass takes a table id and column name around a colon of expressString and
				// moves expressString past the first colon. The loop ends when no colon is left.
				int j=0;
				String expressString=express;
				//直到表达式中再没有冒号
				for (int index=0;index!=-1;)
				{
					//取表名
					String tableId=Util_lbq.upSubString(':', expressString);
						
					//取字段名	
					String columnName=Util_lbq.lowSubString(':', expressString);
						
					//当前为第几个：，在原字符串里面找到对应表格和字段
					index=expressString.indexOf(':');
					if (index==-1)
						break;
					expressString=expressString.substring(index+1);
								 
					//在input表里面找tableId
					for (j=0;j<inputs.size();j++)
					{
						TableInfo table=inputs.get(j);
						if (tableId.equals(table.getId()))
						{
							Map<String,String> dictionaryMap=table.getDictionaryMap();
							String value=dictionaryMap.get(columnName);
							if (value!=null)//找到词典中当前tableId:columnName对应的翻译的名字
							{
								//后面不接名字字符，免得改到更长的列名
								express=express.replaceAll(tableId+":"+columnName+Util_lbq.NAME_END, tableId+":"+value);
							}
						}
					}
					//在output表里找tableId
					TableInfo table=output;
					if (tableId.equals(table.getId()))
					{
						Map<String,String> dictionaryMap=table.getDictionaryMap();
						String value=dictionaryMap.get(columnName);
						if (value!=null)//找到词典中当前tableId:columnName对应的翻译的名字
						{
							// Unlike disposeDynam, the rule rewrite adds no underscore before the
							// translated name.
							express=express.replaceAll(tableId+":"+columnName+Util_lbq.NAME_END, tableId+":"+value);
						}
					}	
				}																																																														
			}
			FieldRelation fr2=new FieldRelation(target,express);
			rules.add(fr2);
		}
		Rule[] staticCons=null;
		// With no rules, the generator receives null instead of an empty array.
		if (rules!=null&&rules.size()>0)
		{
			staticCons=rules.toArray(new Rule[0]);
		}
		
		//create conditions
		Condition[] dynamicCons=null;
		if (dynamicCon!=null)
		{
			dynamicCons=dynamicCon.toArray(new Condition[0]);
		}
		//替换动态条件表达式中的字段名
		for (int i=0;dynamicCons!=null&&i<dynamicCons.length;i++)
		{
			// The conditions are changed in place, so the caller's Condition objects keep the
			// rewritten expressions after this call.
			dynamicCons[i].setExpression(disposeDynam(dynamicCons[i].getExpression(),inputs));
		}
		
		//generate the transform script
		
		ScritpGenerator generator=new ScritpGenerator();
		// The script is generated before any data is loaded. It depends only on the rules, the
		// conditions and the table structures.
		String transformScript=generator.generateScript(staticCons,dynamicCons,inputtables,output);
		//将表格中数据(文字字段)导入临时字表格
		Connection conHSQLDB=getConnection();
		try
		{
		// One Statement carries the drops, the creates, the inserts and the final query.
		Statement	stmt = conHSQLDB.createStatement();
		CreateTableSQL createSQL=new CreateTableSQL();
		//首先将临时表全部删除
		for (int i=0;i<inputtables.length;i++)	
		{
			System.out.println("drop table _"+inputtables[i].getId());
			try
			{
				// A drop fails when the table does not exist yet, and that error is ignored.
				stmt.executeUpdate("drop table _"+inputtables[i].getId());
				System.out.println("drop table _"+inputtables[i].getId()+" OK");
			}catch(Exception e)
			{
				
			}
		}
		
		for (int i=0;i<inputs.size();i++)
		{
			//创建表
			System.out.println(createSQL.createSQL(inputtables[i]));
			// insertSQL takes a 1-based row position, so row j of getCounter rows is requested as
			// j+1.
			stmt.executeUpdate(createSQL.createSQL(inputtables[i]));
			for (int j=0;j<inputtables[i].getCounter();j++)
			{
				//插入数据
				System.out.println(createSQL.insertSQL(inputtables[i],j+1));
				stmt.executeUpdate(createSQL.insertSQL(inputtables[i],j+1));
			}
		}
		System.out.println("the SQL is:"+transformScript);
		
			try
			{
			// The script is read as a single SELECT. Its result columns carry the same leading
			// underscore as the temporary tables.
			ResultSet rs = stmt.executeQuery(transformScript);
			String[] names = output.getColNames().toArray(new String[0]);
			while(rs.next()) 
			{
				Map<String,String> map=new HashMap<String,String>();
				Map<String,ColumnDef> def=output.getColumnDefs();
				for (int i=0;i<names.length;i++)
				{
					// A column whose value is SQL null is left out of the row map instead of being
					// stored.
					if(rs.getString("_"+names[i])!=null)
					{
						String value=rs.getString("_"+names[i]);
						//将boolean类型的空值转化为false																																										
						if(def.get(names[i]).getType().equals("boolean") && value.equals(""))
						{
							value="false";
						}
						System.out.print("| "+value);
						map.put(names[i],value);
					}
				}
				System.out.print("|");
				System.out.println();
				output.insertRow(map);
			}
			//将临时数据删除，防止占用空间
			for (int i=0;i<inputtables.length;i++)	
			{
			try
			{
				// The temporary tables are dropped only after a successful query. On failure they
				// stay until the next call drops them.
				stmt.executeUpdate("drop table _"+inputtables[i].getId());
				System.out.println("drop table _"+inputtables[i].getId()+" OK");
				}catch(Exception e)
				{}
			}
			return output;
			}catch(Exception e)
			{
				System.out.println("SQL语句错误");
				e.printStackTrace();
				//转换失败不能当作成功返回
				throw new RuntimeException(e);
			}
		}
			catch (SQLException e) 
			{
				e.printStackTrace();
				// SQL errors from creating tables or inserting rows also reach the caller as
				// RuntimeException.
				throw new RuntimeException(e);
			}
			finally
			{
				//关闭连接，同时释放语句和结果集
				try
				{
					conHSQLDB.close();
				}catch(Exception e)
				{
				}
			}
	}
	
	
	/**
	 * 将动态条件表达式中的字段名替换为输入表格词典中的翻译名
	 */
	private static  String disposeDynam(String express,List<TableInfo> inputs)
	{
		// A null expression is returned as it is.
		if (express==null)
			return express;
		else
		{
			String tableId="";
			String columnName="";
			int colonIndex=-1;
			String in=express;
			colonIndex=in.indexOf(':');		
			//更改表表格
			while(in!=null&&colonIndex!=-1)
			{
				tableId=Util_lbq.upSubString(':', in);
				columnName=Util_lbq.lowSubString(':', in);
				for (int j=0;j<inputs.size();j++)
				{
					TableInfo table=inputs.get(j);
					if (tableId.equals(table.getId()))
					{
						Map<String,String> dictionaryMap=table.getDictionaryMap();
						String value=dictionaryMap.get(columnName);
						if (value!=null)//找到词典中当前tableId:columnName对应的翻译的名字
						{
							//后面不接名字字符，免得改到更长的列名
							express=express.replaceAll(tableId+":"+columnName+Util_lbq.NAME_END, tableId+":"+"_"+value);
						}
					}
				}
				// Moves past the current colon so the next reference is found.
				in=in.substring(colonIndex+1);
				colonIndex=in.indexOf(':');
			}
			return express;
		}	
	}
	
	public static void main(String[] args) {

	}

}
