/*
 * Generates one SQL select that fills a target table from source tables according to mapping rules
 * and extra conditions. generateScript runs three steps in a fixed order. matchSQL builds "select
 * target columns from sources where …". replaceSql then swaps target column references for the
 * source expressions that map to them. renameSQL turns the remaining target columns into
 * empty-string literals and aliases the mapped expressions back to target column names. Rules use
 * "id:column" notation, and every step rewrites it into the "_id._column" form used in the SQL.
 */
package com.briraria.passsyn.xfile.complextransform;

import com.briraria.passsyn.xfile.Condition;
import com.briraria.passsyn.xfile.Rule;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.util.HashMap;
import java.util.Map;

public class ScritpGenerator {
	/**
	 * Never read or written in this class.
	 */
	Map<String,String> map=new HashMap<String,String>();
	
	 /**
	  * Rewrites "id:col" into "_id.col" and then "id.col" into "id._col". For example, "S1:x=1"
	  * becomes "_S1.x=1" and then "_S1._x=1". Both calls use replaceAll, so ids and column names
	  * act as regular expressions.
	  */
	 private String  standardCon(String dynamicCon,TableInfo[] sources)
	 {
		for(int i=0;i<sources.length;i++)
		{
			dynamicCon=dynamicCon.replaceAll(sources[i].getId()+":", "_"+sources[i].getId()+".");				
		}
		for(int i=0;i<sources.length;i++)
		{
			String[] names=(sources[i].getColNames()).toArray(new String[0]);
			for(int j=0;j<sources[i].getColNames().size();j++)
			{
				dynamicCon=dynamicCon.replaceAll(sources[i].getId()+"."+names[j],sources[i].getId()+"._"+names[j]);
			}
		}
		return dynamicCon;
	 }
	
	  /**
	   * True only when the target is "id:col" for an existing source column and every colon pair
	   * in the expression also names an existing source column. Rules like this join sources and
	   * go into the where clause.
	   */
	  private boolean isSourcesRule(Rule rule ,TableInfo[] sources)
	  {
		  boolean flag=false;
		  int colonInTarget=rule.getTarget().indexOf(':');
		  int colonInExpress=rule.getExpress().indexOf(':');
		  if((colonInTarget==-1)||(colonInExpress==-1))
		  {
			  return false;
		  }else
		  {
			  String sourceId="";
			  String columnName="";
			  sourceId=rule.getTarget().substring(0, colonInTarget);
			  columnName=rule.getTarget().substring(colonInTarget+1);
			  for(int i=0;i<sources.length;i++)
			  {
				  if(sources[i].getId().equals(sourceId))
				  {
					  String[] names=(sources[i].getColNames()).toArray(new String[0]);
					  for(int j=0;j<sources[i].getColNames().size();j++)
					  {
						  String name=names[j];
					      if(columnName.equals(name))
					      {
					    	   flag=true;
					    	   break;
					      }
					  }
				  }
				  if(flag) break;
			  }
			  if(flag==false) return flag;
			  else
			  {
				    flag=false;
				    String express=rule.getExpress();
					// One check per colon in the expression; each pass reads the id and column
					// through Util_lbq helpers, then drops text up to the first colon.
					int colonCount=Util_lbq.counterchar(express, ':');
					 for(int k=0;k<colonCount;k++)
					  {
						  sourceId=Util_lbq.upSubString(':', express);
						  columnName=Util_lbq.lowSubString(':', express);
						  express=express.substring(express.indexOf(':')+1);
						  flag=false;
						  for(int i=0;i<sources.length;i++)
						  {
							  if(sources[i].getId().equals(sourceId))
							  {
								  String[] names=(sources[i].getColNames()).toArray(new String[0]);
								  for(int j=0;j<sources[i].getColNames().size();j++)
								  {
									  String name=names[j];
								      if(columnName.equals(name))
								      {
								    	   flag=true;
								    	   break;
								      }
								  }
							  }
							  if(flag) break;
						  }
						  if(flag==false) return flag;
					  }
			  }
			  return flag;
		  }
		 
	  }
	  
	 
	  /**
	   * Like isSourcesRule, except the target must be a column of outTable. Rules like this map a
	   * source expression onto a target column.
	   */
	  private boolean isMappedRule(Rule rule ,TableInfo[] sources,TableInfo outTable)
	  {
		  boolean flag=false;
		  int colonInTarget=rule.getTarget().indexOf(':');
		  int colonInExpress=rule.getExpress().indexOf(':');	
		  String sourceId="";
		  String columnName="";
		  if((colonInTarget==-1)||(colonInExpress==-1))
		  {
			  return false;
		  }else
		  {
			  sourceId=rule.getTarget().substring(0, colonInTarget);
			  columnName=rule.getTarget().substring(colonInTarget+1);
			  if(outTable.getId().equals(sourceId))
			  {
				  String[] names=(outTable.getColNames()).toArray(new String[0]);
				  for(int j=0;j<outTable.getColNames().size();j++)
				  {
					  String name=names[j];
				      if(columnName.equals(name))
				      {
				    	   flag=true;
				    	   break;
				      }
				  }
			  }
		      if(flag==false)return flag;
		      else
		      {
		    	  String express=rule.getExpress();
		    	  int colonCount=0;
		    	  colonCount=Util_lbq.counterchar(express, ':');
		    	  for(int m=0;m<colonCount;m++)
		    	  {
		    		  sourceId=Util_lbq.upSubString(':', express);
					  columnName=Util_lbq.lowSubString(':', express);
					  express=express.substring(express.indexOf(':')+1);	
					  for(int i=0;i<sources.length;i++)
					  {
						  // Reset for each source, so the check only keeps a match found before
						  // the break.
						  flag=false;
						  if(sourceId.equals(sources[i].getId()))
						  {
							  String[] names=(sources[i].getColNames()).toArray(new String[0]);
							  for(int j=0;j<sources[i].getColNames().size();j++)
							  {
								  String name=names[j];
							      if(columnName.equals(name))
							      {
							    	   flag=true;
							    	   break;
							      }
							  }
						  }
						  if(flag) break;
					  }
					  if(flag==false) return flag;
		    	  }
		      }
		      return flag;
		  }
		 
	  }
	  
	  /**
	   * Not called within this class; a null argument yields false.
	   */
	  private boolean aimOrpress(String total,String keyString)
	  {
		  if((total==null)||(keyString==null))
		    {
		    	return false;
		    }else
		    {
		    	return total.contains(keyString);
		    } 
		  
	  }
	  
	  /**
	   * Each target column becomes "_T._col". For target T with columns a and b this gives "select
	   * _T._a,_T._b"; the substring drops the trailing comma.
	   */
	  private String selectSql(TableInfo aimXML)
	  { 
		 String sql="";
		 String[] aimNames=aimnames(aimXML);
		 sql="select ";
		 for(int i=0;i<aimNames.length;i++)
		 {
			 sql=sql+"_"+aimNames[i]+",";
		 }
		 sql=sql.substring(0, sql.length()-1);
		 return sql;
	  }
	  /**
	   * Produces " from _S1 ,_S2 " for sources S1 and S2; only the final comma is cut, so a
	   * trailing space remains.
	   */
	  private String fromSql(TableInfo[] models)
	  {
		  String sql="";
		  sql=sql+" from ";
		  for(int i=0;i<models.length;i++)
		  {
			  sql=sql+"_"+models[i].getId()+" "+",";
		  }
		  sql=sql.substring(0, sql.length()-1);
		  return sql;
	  }
	  
	  /**
	   * Appends " and " after each source-joining rule and each dynamic condition, then trims the
	   * last " and ". With nothing appended it trims " where " instead, so the result can be just
	   * ";".
	   */
	  private String whereSql(Rule[] rulers,Condition[] dynamicCons,TableInfo[] sources,TableInfo target)
	  {
		  String sql="";
		  boolean flag=false;
		  boolean flagDynamic=false;
		  sql=" where ";
		  String ruleTarget,ruleExpress;
		  for(int i=0;rulers!=null&&i<rulers.length;i++)
		  {
			  Rule rule=rulers[i];
			  if(isSourcesRule(rule,sources))
			  {
				  ruleTarget=rule.getTarget();
				  ruleExpress=rule.getExpress();
				  ruleTarget=standardCon(ruleTarget,sources);
				  ruleExpress=standardCon(ruleExpress,sources);
				  sql=sql+ruleTarget+"="+ruleExpress;
				  flag=true;
				  sql=sql+" and ";
			  }
		  }
		  String conText;
		  for(int i=0;dynamicCons!=null&&i<dynamicCons.length;i++)
		  {
			  Condition dynamicCon=dynamicCons[i];
			  conText=dynamicCon.getExpression();
			  conText=standardCon(conText,sources);
			  sql=sql+conText;
			  flagDynamic=true;
			  sql=sql+" and ";
		  }
		  if(flag==false&&flagDynamic==false)
		  {
			  sql=sql.substring(0,sql.length()-" where ".length());
		  }else
		  {
			  sql=sql.substring(0,sql.length()-" and ".length());
		  }
		  sql=sql+";";
		  return sql;
	  }
	  
	  /**
	   * 生成匹配sql语句
	   */
	  private String  matchSQL(Rule[] rulers,Condition[] dynamicCons,TableInfo[] sources,TableInfo target)
	  {
		  return selectSql(target)+fromSql(sources)+whereSql(rulers,dynamicCons,sources,target);
	  }
	  
	  /**
	   * For a mapped rule T:a = S1:x, occurrences of "_T._a" become "_S1._x", provided the text
	   * that follows matches Util_lbq.NAME_END.
	   */
	  private String replaceSql(String matchsql,Rule[] staticRules,TableInfo target,TableInfo[] sources)
	  {
		  for(int i=0;staticRules!=null&&i<staticRules.length;i++)
		  {
			  if(isMappedRule(staticRules[i],sources,target))
			  {
				  String ruleTarget="";
				  String ruleExpress="";
				  ruleTarget=staticRules[i].getTarget();
				  ruleExpress=	staticRules[i].getExpress();
				  ruleTarget=ruleTarget.replace(":", "._");
				  ruleExpress=ruleExpress.replace(":", "._");
				  for(int j=0;j<sources.length;j++)
				  {
					  // Each "id." becomes "_id." here after the colon rewrite, the same
					  // qualification standardCon gives source columns.
					  ruleExpress=ruleExpress.replace(sources[j].getId()+".", "_"+sources[j].getId()+".");
				  }
				  //后面不接名字字符，免得改到更长的列名
				  matchsql=matchsql.replaceAll("_"+ruleTarget+Util_lbq.NAME_END, ruleExpress);
			  }
		  }
		  return matchsql;
	  }
	  
	  /**
	   * Runs after replaceSql, so any "_T." still present belongs to an unmapped target column and
	   * turns into "'' as _col", an empty-string value.
	   */
	  private String renameSQL(String sql,Rule[] rulers,TableInfo outtable,TableInfo[] sources)
	  { 
		  sql=sql.replace("_"+outtable.getId()+".", "'' as ");
		  String head;
		  // Only the text before "where" is split into columns, so conditions are left untouched.
		  int whereIndex=sql.indexOf("where");
		  if(whereIndex!=-1)
		  {
		     head=sql.substring(0, whereIndex);
		  }else
		  {
			 head=sql; 
		  }
		  
		  String[] columns=null;
		  int selectStart=head.indexOf("select");
		  int fromStart=head.indexOf("from");
		  String selectPart=head.substring(selectStart, fromStart);
		  columns=Util_lbq.getArray(selectPart);
		  // Reuses selectPart to hold the from clause that follows the rebuilt column list.
		  selectPart=" "+head.substring(head.indexOf("from"));
		  
		  for(int i=0;rulers!=null&&i<rulers.length;i++)
		  {
			  if(isMappedRule(rulers[i],sources,outtable))
			  {
				  String expression=rulers[i].getExpress();
				  for(int j=0;j<sources.length;j++)
				  {
					  // Rebuilds each mapped expression exactly as replaceSql wrote it into the
					  // select list, so it can be found in columns and given the target column's
					  // alias.
					  expression=expression.replaceAll(sources[j].getId()+":", "_"+ sources[j].getId()+":");
				  }
				  expression=expression.replaceAll(":", "._");
				  int index=rulers[i].getTarget().indexOf(':');
				  String alias=rulers[i].getTarget().substring(index+1);
				  for(int j=0;j<columns.length;j++)
				  {
					  if(columns[j].equals(expression))
					  {
						  columns[j]=expression+" as _"+alias;
					  }
				  }
			  }
		  }
		  String result="select ";
		  int n=0;
		  // Joins all columns but the last with commas; with an empty array n stays 0 and
		  // columns[0] throws.
		  for(n=0;n<columns.length-1;n++)
		  {
			  result=result+columns[n]+",";
		  }
		  result=result+columns[n]+" ";
		  result=result+selectPart;
		  if(whereIndex!=-1)
		  {
			  // Keeps the original where clause and its closing semicolon.
			  result=result+sql.substring(sql.indexOf(" where"));
		  }
		  sql=result;
		  return sql;
	  }
	  /**
	   * Yields "T._col" names in the key-set order of getColNames.
	   */
	  private String[] aimnames(TableInfo target)
	  {
		  String[] names=(target.getColNames()).toArray(new String[0]);
		  for(int i=0;i<names.length;i++)
		  {
			  names[i]=target.getId()+"."+"_"+names[i];
		  }
		  return names;
	  }
	  
	/**
	 * Prints the SQL after each of the three steps to standard output.
	 */
	public String generateScript(Rule[] staticRules,Condition[] dynamicCons,TableInfo[] sources,TableInfo target)
	{
		String sql="";	
		sql=matchSQL( staticRules, dynamicCons, sources, target);
		System.out.println(sql);
		sql=replaceSql(sql,staticRules,target,sources);
		System.out.println(sql);
		sql=renameSQL(sql,staticRules,target,sources);
	    System.out.println(sql);		
		return sql;
	}
    public static void main(String[] args)
    {
    }
}
