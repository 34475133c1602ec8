/*
 * Turns static mapping rules and dynamic conditions over several source tables into one HSQLDB
 * select whose result columns carry the output table's column names. generateScript runs three
 * passes in a fixed order. matchSQL builds the select list of output columns, the from list of
 * sources, and a where clause from source-to-source rules and dynamic conditions. replaceSql swaps
 * each output column that a mapping rule feeds for its source column. renameSQL turns the
 * remaining output columns into empty literals and aliases the mapped ones back to their output
 * names.
 */
package com.briraria.passsyn.xfile.complextransform1;

import com.briraria.passsyn.xfile.Condition;
import com.briraria.passsyn.xfile.Rule;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.util.HashMap;
import java.util.Map;

/**
 * 此类实现把静态规则，动态条件转换成 hypersonic的SQL查询语句
 * 
 */
public class ScritpGenerator {
	Map<String, String> map = new HashMap<String, String>();

	/**
	 * 分别在table名和列名的前面加下划线"_"
	 * @param dynamicCon
	 * @param sources
	 * @return
	 */
	private String standardCon(String dynamicCon, TableInfo[] sources) {
		// The first pass turns each id: into _id., so s:a becomes _s.a. The second pass then finds
		// s.a inside that and adds the underscore before the column, giving _s._a. The order
		// matters because the second pass looks for the dot the first pass wrote.
		for (int i = 0; i < sources.length; i++) {
			dynamicCon = dynamicCon.replaceAll(sources[i].getId() + ":", "_"
					+ sources[i].getId() + ".");
		}
		for (int i = 0; i < sources.length; i++) {
			String[] names = sources[i].getColNames().toArray(new String[0]);
			for (int j = 0; j < sources[i].getColNames().size(); j++) {
				String name = names[j];
				dynamicCon = dynamicCon.replaceAll(sources[i].getId() + "."
						+ name, sources[i].getId() + "._" + name);
			}
		}
		return dynamicCon;
	}

	private boolean isSourcesRule(Rule rule, TableInfo[] sources) {
		boolean flag = false;

		int targetColon = rule.getTarget().indexOf(':');
		int expressColon = rule.getExpress().indexOf(':');
		if (targetColon == -1 || expressColon == -1) {
			return false;
		}

		String tableId = "";
		String colName = "";
		tableId = rule.getTarget().substring(0, targetColon);
		colName = rule.getTarget().substring(targetColon + 1);
		// The target's table id must name a source, and its column must be in that source's
		// colNames. A miss returns false before the expression is examined.
		for (int i = 0; i < sources.length; i++) {
			if (sources[i].getId().equals(tableId)) {
				String[] names = sources[i].getColNames().toArray(new String[0]);
				for (int j = 0; j < sources[i].getColNames().size(); j++) {
					String name = names[j];
					if (colName.equals(name)) {
						flag = true;
						break;
					}
				}
			}
			if (flag) {
				break;
			}
		}
		if (flag == false) {
			return flag;
		}
		flag = false;
		String expr = rule.getExpress();
		int count = Util_lbq.counterchar(expr, ':');
		// The loop runs count times, using the value from Util_lbq.counterchar. Each pass takes a
		// table id and a column from expr via Util_lbq and then cuts expr after its first colon.
		// Every pair must name a source column, or the method returns false at once.
		for (int t = 0; t < count; t++) {
			tableId = Util_lbq.upSubString(':', expr);
			colName = Util_lbq.lowSubString(':', expr);
			expr = expr.substring(expr.indexOf(':') + 1);
			flag = false;
			for (int i = 0; i < sources.length; i++) {
				if (sources[i].getId().equals(tableId)) {
					String[] names = sources[i].getColNames().toArray(new String[0]);
					for (int j = 0; j < sources[i].getColNames().size(); j++) {
						String name = names[j];
						if (colName.equals(name)) {
							flag = true;
							break;
						}
					}
				}
				if (flag) {
					break;
				}
			}
			if (flag == false) {
				return flag;
			}
		}
		
		return flag;
	}

	/**
	 * 判断 rule 是否是 映射表的映射规则
	 * 
	 * @param rule
	 * @param sources
	 * @param outTable
	 * @return
	 */
	private boolean isMappedRule(Rule rule, TableInfo[] sources, TableInfo outTable) {
		boolean flag = false;
		int targetColon = rule.getTarget().indexOf(':');
		int expressColon = rule.getExpress().indexOf(':');
		if (targetColon == -1 || expressColon == -1) {
			return false;
		}

		String tableId = "";
		String colName = "";
		tableId = rule.getTarget().substring(0, targetColon);
		colName = rule.getTarget().substring(targetColon + 1);
		// Unlike isSourcesRule, the target here must be a column of the output table. Each
		// table:column pair in the expression must still name a source column.
		if (outTable.getId().equals(tableId)) {
			String[] names = outTable.getColNames().toArray(new String[0]);
			for (int j = 0; j < outTable.getColNames().size(); j++) {
				String name = names[j];
				if (colName.equals(name)) {
					flag = true;
					break;
				}
			}
		}
		if (flag == false) {
			return flag;
		}

		String expr = rule.getExpress();
		int count = 0;
		count = Util_lbq.counterchar(expr, ':');

		for (int m = 0; m < count; m++) {
			tableId = Util_lbq.upSubString(':', expr);
			String colName1 = Util_lbq.lowSubString(':', expr);
			expr = expr.substring(expr.indexOf(':') + 1);
			for (int i = 0; i < sources.length; i++) {
				flag = false;
				if (tableId.equals(sources[i].getId())) {
					String[] names = sources[i].getColNames().toArray(new String[0]);
					for (int j = 0; j < sources[i].getColNames().size(); j++) {
						String name = names[j];
						if (colName1.equals(name)) {
							flag = true;
							break;
						}
					}
				}
				if (flag) {
					break;
				}
			}
			if (flag == false) {
				return flag;
			}
		}
		return flag;
	}

	/**
	 * @param total
	 * @param keyString
	 * @return true if total contains keyString
	 */
	private boolean aimOrpress(String total, String keyString) {
		if (total == null || keyString == null) {
			return false;
		}
		return total.contains(keyString);
	}

	/**
	 * 把表aimXML转换成带有“_”前缀符的sql中select 语句
	 * @param aimXML
	 * @return
	 */
	private String selectSql(TableInfo aimXML) {
		String sql = "";
		// aimnames gives o._c for each output column, and the added underscore makes _o._c, the
		// text that replaceSql and renameSQL later search for.
		String[] aimNames = aimnames(aimXML);
		sql = "select ";
		for (int i = 0; i < aimNames.length; i++) {
			sql += "_" + aimNames[i] + ",";
		}
		sql = sql.substring(0, sql.length() - 1);
		return sql;
	}

	/**
	 * 把models[ ]转换成带有“_”前缀符的sql中 from 语句
	 * @param models
	 * @return
	 */
	private String fromSql(TableInfo[] models) {
		String sql = "";
		sql += " from ";
		for (int i = 0; i < models.length; i++) {
			// Each source adds _id, a space and a comma, and cutting the last comma leaves a
			// trailing space. For example, sources s1 and s2 give " from _s1 ,_s2 ".
			sql += "_" + models[i].getId() + " " + ",";
		}
		sql = sql.substring(0, sql.length() - 1);
		return sql;
	}

	/**
	 * 把 rulers,dynamicCons,sources,target转换成带有“_”前缀符的sql中 where 语句
	 * @param rulers
	 * @param dynamicCons
	 * @param sources
	 * @param target
	 * @return
	 */
	private String whereSql(Rule[] rulers, Condition[] dynamicCons, TableInfo[] sources,
			TableInfo target) {
		String sql = "";
		boolean flag = false;
		boolean flagDynamic = false;
		sql = " where ";
		// Only rules with source columns on both sides become equalities here. Each is followed by
		// " and ", and a null array is skipped.
		for (int i = 0; rulers != null && i < rulers.length; i++) {
			Rule rule = rulers[i];
			if (isSourcesRule(rule, sources)) {
				String targetText = "";
				String expressText = "";
				targetText = rule.getTarget();
				expressText = rule.getExpress();
				// 在表名和列名前面加上前缀符 "_"
				targetText = standardCon(targetText, sources);
				expressText = standardCon(expressText, sources);
				sql += targetText + "=" + expressText;
				flag = true;
				sql += " and ";
			}
		}
		for (int i = 0; dynamicCons != null && i < dynamicCons.length; i++) {
			Condition dynamicCon = dynamicCons[i];
			String conText = standardCon(dynamicCon.getExpression(), sources);
			sql += conText;
			flagDynamic = true;
			sql += " and ";
		}
		// With at least one term, the last " and " is cut. With none, " where " itself is removed,
		// so this part reduces to ";".
		if (flag || flagDynamic) {
			sql = sql.substring(0, sql.length() - " and ".length());
		} else {
			sql = sql.substring(0, sql.length() - " where ".length());
		}
		sql += ";";
		return sql;
	}

	/**
	 * 把 rulers, dynamicCons, sources, target 转换成 sql;
	 * 
	 * @param rulers
	 * @param dynamicCons
	 * @param sources
	 * @param target
	 * @return
	 */
	private String matchSQL(Rule[] rulers, Condition[] dynamicCons, TableInfo[] sources,
			TableInfo target) {
		return selectSql(target) + fromSql(sources)
				+ whereSql(rulers, dynamicCons, sources, target);
	}

	/**
	 * 解析 StaticRuler
	 * 
	 * @param matchsql
	 * @param staticRules
	 * @param OutputXML
	 * @param sources
	 * @return
	 */
	private String replaceSql(String matchsql, Rule[] staticRules, TableInfo OutputXML,
			TableInfo[] sources) {
		for (int i = 0; staticRules != null && i < staticRules.length; i++) {
			if (isMappedRule(staticRules[i], sources, OutputXML)) {
				String targetText = "";
				String expressText = "";
				targetText = staticRules[i].getTarget();
				expressText = staticRules[i].getExpress();
				targetText = targetText.replace(":", "._");
				expressText = expressText.replace(":", "._");
				for (int j = 0; j < sources.length; j++) {
					expressText = expressText.replace(sources[j].getId() + ".", "_"
							+ sources[j].getId() + ".");
				}
				// A select item is followed either by a comma or, if it is last, by the space
				// before from, so both forms are replaced. With output o(c,d), source s(a) and
				// rule o:c = s:a, "select _o._c,_o._d from _s ;" becomes "select _s._a,_o._d from
				// _s ;".
				matchsql = matchsql.replaceAll("_" + targetText + ",", expressText + ",");
				matchsql = matchsql.replaceAll("_" + targetText + " ", expressText + " ");
			}
		}
		return matchsql;
	}

	/**
	 * 重命名字段的名字
	 * 
	 * @param sql
	 * @param rulers
	 * @param outtable
	 * @param sources
	 * @return
	 */
	private String renameSQL(String sql, Rule[] rulers, TableInfo outtable,
			TableInfo[] sources) {
			
		// Output columns still in the query had no mapping rule. For example, _o._d becomes '' as
		// _d, so the query returns an empty string under that column's name.
		sql = sql.replace("_" + outtable.getId() + ".", "'' as ");
		
		//截取select 与   from之间的子串
		String str;
		int index =sql.indexOf("where");
		if (index != -1) {
			str = sql.substring(0, index);
		} else {
			str = sql;
		}

		//分离output 表中的字段
		String[] selectItems = null;		
		String fromStr ; 
		int SelectCaseIndex = str.indexOf("select") ; 
		int fromCaseIndex = str.indexOf("from");
		selectItems = Util_lbq.getArray(str.substring(SelectCaseIndex,fromCaseIndex));
		fromStr = " " + str.substring(str.indexOf("from"));

		for (int i = 0; rulers != null && i < rulers.length; i++) {
			if (isMappedRule(rulers[i], sources, outtable)) {
				String expressText = rulers[i].getExpress();
				for (int j = 0; j < sources.length; j++) {
					// The rule expression is rewritten into the same form replaceSql put in the
					// select list: s:a becomes _s:a and then _s._a.
					expressText = expressText.replaceAll(sources[j].getId() + ":", "_"
							+ sources[j].getId() + ":");
				}
				expressText = expressText.replaceAll(":", "._");
				int colonIndex = rulers[i].getTarget().indexOf(':');
				String name = rulers[i].getTarget().substring(colonIndex+1);
				// The first select item equal to that expression is aliased to the target column,
				// for example _s._a as _c. TableTransform reads columns back under these
				// underscore-prefixed names.
				for (int j = 0; j < selectItems.length; j++) {
					if (selectItems[j].equals(expressText)) {
						selectItems[j] = expressText + " as _" + name;
						break;
					}
				}
			}
		}
		str = "select ";
		int n = 0;
		for (n = 0; n < (selectItems.length - 1); n++) {
			str += selectItems[n] + ",";
		}
		str += selectItems[n] + " ";
		str += fromStr;
		// If a where clause existed, everything from " where" onward, including the semicolon, is
		// appended again. Otherwise the from text already ends with the semicolon.
		if (index != -1){
			int countplace = sql.indexOf(" where");
			sql = str + sql.substring(countplace);
		}else {
			sql = str;
		}
		return sql;
	}

	/**
	 * 获得表的列名; 在列名前面加“_” 以后所使用的表时以下划线的形式标注
	 * 
	 * @param target
	 * @return
	 */
	private String[] aimnames(TableInfo target) {
		String[] names = target.getColNames().toArray(new String[0]);
		for (int i = 0; i < names.length; i++) {
			names[i] = target.getId() + "." + "_" + names[i];
		}
		return names;
	}

	/**
	 * 生成最终的SQL
	 * 
	 * 
	 * @param staticRules
	 * @param dynamicCons
	 * @param sources
	 * @param target
	 * @return
	 */
	public String generateScript(Rule[] staticRules, Condition[] dynamicCons,
			TableInfo[] sources, TableInfo target) {
		String sql = "";
		// replaceSql looks for the _o._c text that matchSQL produced, and renameSQL handles
		// whatever output columns replaceSql left, so the three calls must stay in this order.
		sql = matchSQL(staticRules, dynamicCons, sources, target);
		sql = replaceSql(sql, staticRules, target, sources);
		sql = renameSQL(sql, staticRules, target, sources);
		return sql;
	}

	public static void main(String[] args) {
	}

}
