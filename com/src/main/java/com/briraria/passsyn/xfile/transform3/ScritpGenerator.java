/*
 * Builds one SQL select statement that reads the output table's columns out of the source tables,
 * from static rules of the form "table:column" = expression and from free-text dynamic conditions.
 * generateScript runs three text passes in a fixed order. matchSQL writes "select _T._c,... from
 * _S1 ,_S2 where ...;". replaceSql swaps each target column that a mapping rule feeds for that
 * rule's source expression. renameSQL turns every target column left unmapped into an empty
 * literal and gives each swapped expression back its "_c" alias. Tables and columns appear in the
 * SQL under their names with a leading "_".
 */
package com.briraria.passsyn.xfile.transform3;

import com.briraria.passsyn.xfile.Condition;
import com.briraria.passsyn.xfile.Rule;

import java.util.HashMap;
import java.util.Map;

public class ScritpGenerator {
	
Map<String,String> map = new HashMap<String,String>();
	/**
	 *  
	 * standardCon功能是把条件函数内的表名前面加_,
	 * 在把列名qflag和tablename_changedid组合成新的_qflag
	 * @param dynamicCon
	 * @param sources
	 * @return
	 */
	private String standardCon(String dynamicCon,TableInfo[] sources)
	{

		// The two passes must run in this order. The first turns a table id and its ':' (where the
		// Util_lbq.NAME_START pattern accepts the text before it) into "_id.". Only after that can
		// the second pass find "id.column" and put "_" before the column. For a source S1 with
		// column qty, S1:qty becomes _S1.qty and then _S1._qty.
		for(int i = 0;i<sources.length;i++)
		{
			dynamicCon = dynamicCon.replaceAll(Util_lbq.NAME_START+sources[i].getId()+":", "_"+sources[i].getId()+".");
		}
		for(int i = 0;i<sources.length;i++)
		{
			String[] names = sources[i].getColNames().toArray(new String[0]);
			for(int j = 0;j<sources[i].getColNames().size();j++)
			{
				dynamicCon = dynamicCon.replaceAll(sources[i].getId()+"."+names[j], sources[i].getId()+"._"+names[j]);
			}
		}
		return dynamicCon;
	}
	
	/**
	 * 判断 所有的列名是否都在表里存在 
	 * @param rule
	 * @param sources
	 * @return
	 */
	private boolean isSourcesRule(Rule rule,TableInfo[] sources)
	{
		boolean flag = false;
		// A rule counts as a join between sources only when its target names a column of some
		// source table and every ':' reference in its expression also names a source column. A
		// target or expression with no ':' gives false at once.
		int targetColon = rule.getTarget().indexOf(':');
		int expressColon = rule.getExpress().indexOf(':');
		if(targetColon==-1||expressColon==-1)
			return false;
		
		String targetTable = "";
		String targetColumn = "";
		targetTable = rule.getTarget().substring(0, targetColon);
		targetColumn = rule.getTarget().substring(targetColon+1);
		
		for(int i = 0;i<sources.length;i++)
		{
			if(sources[i].getId().equals(targetTable))
			{
				String[] names = sources[i].getColNames().toArray(new String[0]);
				for(int j = 0;j<sources[i].getColNames().size();j++)
				{
					String name = names[j];
					if(targetColumn.equals(name))
					{
						flag = true;
						break;
					}
				}
			}
			if(flag)
				break;
		}
		if(!flag)
			return flag;
		if(flag)
		{
			flag = false;
			String express= rule.getExpress();
			int colonCount = Util_lbq.counterchar(express, ':');
			// There is one pass per ':' in the expression. After the table and column parts are
			// read, the text is cut just past its first ':' so the next pass reads the next
			// reference. The first reference that matches no source column returns false.
			for(int t = 0;t<colonCount;t++)
			{
				String exprTable = Util_lbq.upSubString(':',express);
				String exprColumn = Util_lbq.lowSubString(':',express);
				express = express.substring(express.indexOf(':')+1);
				// Resetting here stops a match for an earlier reference from standing in for this
				// one.
				flag=false;
				for(int i = 0;i<sources.length;i++)
				{
					if(sources[i].getId().equals(exprTable))
					{
						String[] names = sources[i].getColNames().toArray(new String[0]);
						for(int j = 0;j<sources[i].getColNames().size();j++)
						{
							String name = names[j];
							if(exprColumn.equals(name))
							{
								flag = true;
								break;
							}
						}
					}
					if(flag)
						break;
				}
				if(!flag)
					return flag;
			}
		}
		return flag;
	}
	
	/**
	 * 判断 目标表的列名是否在目标表中存在，源表的所有的列名是否都在源表里存在 
	 * @param rule
	 * @param sources
	 * @param outTable
	 * @return
	 */
	private boolean isMappedRule(Rule rule,TableInfo[] sources,TableInfo outTable)
	{
		boolean flag = false;
		int targetColon = rule.getTarget().indexOf(':');
		int expressColon = rule.getExpress().indexOf(':');
		if(targetColon==-1||expressColon==-1)
			return false;
		
		String targetTable = "";
		String targetColumn = "";
		targetTable = rule.getTarget().substring(0, targetColon);
		targetColumn = rule.getTarget().substring(targetColon+1);
		
		// Unlike isSourcesRule, the target must be a column of the output table, while every
		// expression reference must still be a source column. For example, bill:buyer = ord:buyer
		// qualifies when bill is the output and ord a source.
		if(outTable.getId().equals(targetTable))
		{
			String[] names = outTable.getColNames().toArray(new String[0]);
			for(int j = 0;j<outTable.getColNames().size();j++)
			{
				String name = names[j];
				if(targetColumn.equals(name))
				{
					flag = true;
					break;
				}
			}
		}
		if(!flag)
			return flag;
		if(flag)
		{
			flag = false;
			String express= rule.getExpress();
			int colonCount = 0;
			colonCount = Util_lbq.counterchar(express,':') ;
			for(int m = 0;m<colonCount;m++)
			{
				String exprTable = Util_lbq.upSubString(':',express);
				String exprColumn = Util_lbq.lowSubString(':',express);
				express = express.substring(express.indexOf(':')+1);
				for(int i = 0;i<sources.length;i++)
				{
					// The reset is per source table, so flag stays true only when the source whose
					// id equals the reference's table has the column.
					flag=false;
					if(exprTable.equals(sources[i].getId()))
					{
						String[] names = sources[i].getColNames().toArray(new String[0]);
						for(int j = 0;j<sources[i].getColNames().size();j++)
						{
							String name = names[j];
							if(exprColumn.equals(name))
							{
								flag = true;
								break;
							}
						}
					}
					if(flag)
						break;
				}
				if(!flag)
					return flag;
			}
		}
		return flag;
	}
	
	private boolean aimOrpress(String total,String keyString)
	{
		if(total==null||keyString==null)
			return false;
		return total.contains(keyString);
	}
	/**
	 * 生成select部分，例如 select _T._qflag,_T._catid
	 * @param aimXML
	 * @return
	 */
	private String selectSql(TableInfo aimXML){
		String sql = "";
		String[] aimNames = aimnames(aimXML);
		sql = "select ";
		// aimnames gives "T._a" for each column, so columns a and b of T give "select _T._a,_T._b"
		// once the trailing comma is cut.
		for(int i = 0;i<aimNames.length;i++)
		{
			sql = sql+"_"+aimNames[i]+",";
		}
		sql = sql.substring(0, sql.length()-1);
		return sql;
	}
	/**
	 * 生成from部分，例如 from _S1 ,_S2 
	 * @param models
	 * @return
	 */
	private String fromSql(TableInfo[] models)
	{
		String sql ="";
		sql=sql+" from ";
		for(int i = 0;i<models.length;i++)
		{
			// Each source adds "_id ," and the last ',' is cut, so S1 and S2 give " from _S1 ,_S2
			// ".
			sql=sql+"_"+models[i].getId()+" "+",";
		}
		sql=sql.substring(0, sql.length()-1);
		return sql;
	}
	
	/**
	 * 生成where子句：先加入 isSourcesRule 判定的源表之间的关联规则（标准化后），
	 * 再加入动态条件，用 and 连接；没有任何条件时不生成 where。
	 * @param rulers
	 * @param dynamicCons
	 * @param sources
	 * @param target
	 * @return
	 */
	private String whereSql(Rule[] rulers,Condition[] dynamicCons,TableInfo[] sources,TableInfo target)
	{
		String sql = "";
		boolean flag = false;
		boolean flagDynamic = false;
		sql = " where ";
		// Only rules that isSourcesRule accepts become equalities here; mapping rules into the
		// output table are left to replaceSql. A null rule array or null condition array adds
		// nothing.
		for(int i = 0; rulers!=null&&i<rulers.length;i++)
		{
			Rule rule = rulers[i];
			if(isSourcesRule(rule,sources))
			{	
				String targetText = rule.getTarget();
				String expressText = rule.getExpress();
				targetText = standardCon(targetText,sources);
				expressText = standardCon(expressText,sources);
				sql= sql+targetText+"="+ expressText;
				flag = true;
				sql = sql + " and ";
			}

		}
		for(int i = 0;dynamicCons!=null&&i<dynamicCons.length;i++)
		{
			Condition dynamicCon = dynamicCons[i];
			String conText = standardCon(dynamicCon.getExpression(),sources);
			sql= sql + conText;
			flagDynamic = true;
			sql = sql + " and ";
		}
		// Each clause leaves a trailing " and ", which is cut here; with no clause the bare "
		// where " is cut instead. One join and one condition give " where _A._x=_B._y and cond;",
		// and none give just ";".
		if(flag||flagDynamic)
			sql = sql.substring(0, sql.length()-" and ".length());
		else
			sql = sql.substring(0, sql.length()-" where ".length());
		
		sql = sql+";";


		return sql;
	}
	
	/**
	 * 1.生成匹配规则的匹配程序，select … from … where … and…;
	 * @param rulers
	 * @param dynamicCons
	 * @param sources
	 * @param target
	 * @return
	 */
	
	private String matchSQL(Rule[] rulers,Condition[] dynamicCons,TableInfo[] sources,TableInfo target)
	{
		// The parts are joined in this order because renameSQL later finds the select list between
		// "select" and "from" and keeps everything from "where" on.
		return selectSql(target)+fromSql(sources)+whereSql(rulers,dynamicCons, sources, target);
	}

	
	/**
	 * 2.对 isMappedRule 判定的映射规则，把语句中目标表的列替换为源表的表达式
	 * @param matchsql
	 * @param staticRules
	 * @param target
	 * @param sources
	 * @return
	 */
	private String replaceSql(String matchsql,Rule[] staticRules,TableInfo target,TableInfo[] sources)
	{

		for(int i = 0;staticRules!=null&&i<staticRules.length;i++)
		{
			Rule rulei = staticRules[i];
			if(isMappedRule(rulei,sources,target))
			{
				String targetText = "";
				String expressText = "";
				targetText = staticRules[i].getTarget();
				expressText = staticRules[i].getExpress();
				// For a mapping rule T:c = S:d, the target becomes T._c and the expression S._d.
				// The loop then adds the leading "_" to each source id, giving _S._d. After that,
				// each "_T._c" that the NAME_END pattern accepts after it, such as the select
				// item, becomes _S._d.
				targetText = targetText.replace(":", "._");
				expressText = expressText.replace(":","._");
				//处理所有的列名
				for(int j =0;j<sources.length;j++)
				{
					expressText = expressText.replaceAll(Util_lbq.NAME_START+sources[j].getId()+"\\._", "_"+sources[j].getId()+"._");
				}
				matchsql = matchsql.replaceAll("_"+targetText+Util_lbq.NAME_END, expressText);
			}

		}
		
		return matchsql;
	}
	private String renameSQL(String sql,Rule[] rulers,TableInfo outtable,TableInfo[] sources)
	{
		// Any "_T." still present after replaceSql belongs to a column with no mapping rule, so
		// "_T._c" becomes "'' as _c": an empty string under the column's own alias.
		sql = sql.replace("_"+outtable.getId()+".", "'' as ");
		// Only the text before "where" holds the select list and the from part; the where clause
		// is re-attached unchanged at the end.
		int whereIndex = sql.indexOf("where");
		String str = "";
		if(whereIndex!=-1)
		  str = sql.substring(0, whereIndex);
		else
			str = sql;
		//从select中提取字段[]

		String[] strs = null;
		int selectIndex = str.indexOf("select");
		int fromIndex = str.indexOf("from");
		// strs holds the select items as Util_lbq.getArray returns them for the text from "select"
		// up to "from".
		strs=Util_lbq.getArray(str.substring(selectIndex,fromIndex));
		String fromPart = " "+str.substring(str.indexOf("from"));
		
		//select为字段的映射。select 与fromPart整理
		for(int i = 0;rulers!=null&&i<rulers.length;i++){
			//判断哪一行是列映射行
			Rule rulei = rulers[i];
			if(isMappedRule(rulei,sources,outtable))
			{
				//开始改名
				String expressText=rulers[i].getExpress();
				// The expression is rebuilt the way replaceSql wrote it (S:d to _S._d), so a
				// select item equal to it gets " as _c" from the rule's target column. The match
				// is exact, so an item differing in any character gets no alias. The "_c" aliases
				// are the labels TableTransform.transform reads back.
				for(int j = 0;j<sources.length;j++)
				{
					expressText = expressText.replaceAll(Util_lbq.NAME_START+sources[j].getId()+":", "_"+sources[j].getId()+":");
				}
				//替换完源表id
				expressText = expressText.replaceAll(":", "._");//替换完id与字段的:
				int index = rulers[i].getTarget().indexOf(':');
				String name = rulers[i].getTarget().substring(index+1);

				for(int j = 0;j<strs.length;j++)
				{
					if(strs[j].equals(expressText))
					{
						strs[j] = expressText+" as _"+name;
					}
						
				}

			}
		}
		str = "select ";
		int n = 0;
		// Items are joined with ','; the last one is added without it, which needs at least one
		// item in strs.
		for(n = 0;n<strs.length-1;n++)
		{
			str = str+strs[n]+",";
		}
		str = str + strs[n]+" ";
		// fromPart already begins with a space; the where clause, when present, is re-attached
		// from " where" on.
		str = str+fromPart;
		
		// 组合SQL语句 
		if(whereIndex!=-1)
			sql = str+sql.substring(sql.indexOf(" where"));
		else
			sql = str;
		return sql;
	}
	
	/**
	 * Returns each output column as "T._c"; selectSql adds the "_" before the table id.
	 */
	private String[] aimnames(TableInfo target){
		String[] names = target.getColNames().toArray(new String[0]);
		for (int i = 0; i < names.length; i++) {
			names[i]=target.getId()+"."+"_"+names[i];
		}
		return names;
	}
	/**
	 * 根据静态规则和动态条件生成从源表到目标表的查询语句
	 * @param staticRules
	 * @param dynamicCons
	 * @param sources
	 * @param target
	 * @return
	 */
	public String generateScript(Rule[] staticRules,Condition[] dynamicCons,TableInfo[] sources,TableInfo target)
	{
		String sql = "";
		sql = matchSQL(staticRules,dynamicCons,sources,target);
		// Each stage is printed to standard output.
		System.out.println(sql);
		// replaceSql needs the "_T._c" items that matchSQL wrote. renameSQL must run last because
		// it turns every remaining "_T." into an empty literal.
		sql = replaceSql(sql,staticRules, target, sources);
		System.out.println(sql);
		sql = renameSQL(sql,staticRules,target,sources);
		System.out.println(sql);
		
		return sql;
	}
	
	public static void main(String[] args) {
	}
}
