/*
 * Checks whether a formula over form fields is well formed by running it as SQL in an in-memory
 * HSQLDB database. Leaf elements of a dom4j document become prefixed xpath names. isRightRule
 * builds a throwaway table with one double column per distinct name, inserts a single row of 1s,
 * rewrites each name in the formula to its column and runs a select of the result. createT fills
 * the shared static elesRef map, which isRightRule then reads, so table creation must come before
 * the name rewriting.
 */
package com.briraria.passsyn.xfile.innerrelation;

import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.FieldRelation;
import com.briraria.passsyn.xfile.Rule;
import com.briraria.passsyn.xfile.model.Util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 描述 ：本类主要是实现table 生成、rule 的检验<br>
 */
public class RuleCheck {

	/** 维护次域分配的表命和处理后要填入数据库的公式 */
	static private Map<String, String> elesRef = new HashMap<String, String>();
	
	/**
	 * 描述：得到连接数据库的连接类
	 * 
	 * @return Connection 
	 */
	private static Connection getConnection() {
		Connection con = null;
		try {

			// Loads the HSQLDB driver class so DriverManager can resolve the in-memory URL; any
			// failure is printed and the still-null connection is returned.
			Class.forName("org.hsqldb.jdbcDriver");
			String url = "jdbc:hsqldb:mem:aname";
			con = DriverManager.getConnection(url, "sa", "");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return con;
	}
	
	/**
	 * 描述：由给予的表名和相关表项生成建表语句
	 * @param tableN 表命<code>String</code>
	 * @param eles 表项<code>List<String></code>
	 */
	private static String createT(String tableN, List<String> eles) {
		String sql = "create table " + tableN + "(\n";
		// 每次只用本次的表项
		elesRef.clear();
		for (int i = 0; eles != null && i < eles.size(); i++) {
			String ele = eles.get(i);
			if(ele != null)
			{
				// Column names come from the list index, not a running count, so a null entry
				// leaves a gap: [a, null, c] gives columns _a_b0 and _a_b2, mapped from a and c.
				sql += "_a_b" + i + " double,";
				elesRef.put(ele,"_a_b"+i);
			}
		}
		// Drops the comma after the last column, so "..._a_b1 double," becomes "..._a_b1 double"
		// before the closing ");" is added.
		sql = sql.substring(0, sql.length() - 1);
		sql += ");";
		return sql;
	}
	
	private static String insertInto(String tableN,List<String> eles)
	{
		// Emits one literal 1 per non-null element, skipping nulls exactly as createT does, so the
		// row matches the table's column count and every field evaluates as 1 in the formula.
		String sql = "insert into " + tableN + " values(\n";
		for (int i = 0; eles != null && i < eles.size(); i++) {
			String ele = eles.get(i);
			if(ele != null)
			{
				sql += "1,";
			}
		}
		sql = sql.substring(0, sql.length() - 1);
		sql += ");";
		return sql;
	}
	
	private static String fillRuleToSQL(String express, String tableN)
	{
		// Wraps the rewritten formula in a select over the throwaway table, e.g. "_a_b0*2" on
		// table42 gives "select _a_b0*2 from table42;".
		String sql = "select ";
		sql += express + " from " + tableN + ";";
		return sql;
	}
	
	/**
	 * 描述：判断一组字段是否符合一个字段关联规则，
	 * @param eles 及将建立字段关联的字段<code>List<String></code>
	 * @param rule 字段关联<code>FieldRelation</code>
	 * @return boolean 符合字段关联的规则<code>true</code>；不符合字段关联的规则<code>false</code>
	 */
	public static boolean isRightRule(List<String> eles, Rule rule) {

		try {
			// Duplicates are removed through a HashSet so each field gets one column; the
			// resulting order, and so which _a_bN a field receives, follows hashing rather than
			// the caller's order.
			Set<String> eleSet = new HashSet<String>();
			eleSet.addAll(eles);
			eles = new ArrayList<String>();
			eles.addAll(eleSet);
			Statement stmt = RuleCheck.getConnection().createStatement();
			// 在此处计算出该组相关表项的table名字
			String tableN = "table" + Util.createID();
			String sql = createT(tableN, eles);
			
			// 建立一个数据库表。
			stmt.executeUpdate(sql);
			// 获取是由那些表项生成
			sql = insertInto(tableN,eles);
			// 向数据库表中填充数据。
			stmt.executeUpdate(sql); 
			FieldRelation relation = (FieldRelation) rule;
			String express = rule.getExpress();
			// Keys are the field names createT just registered in elesRef for this call's list.
			Set<String> keyexpress = elesRef.keySet();
			List<String> keyList = new ArrayList<String>();
			keyList.addAll(keyexpress);			
			// 长名先替换，免得短名截断长名（如 total 与 totalDue）
			keyList.sort((a, b) -> b.length() - a.length());
			List<String> values = new ArrayList<String>();
			for(int i = 0; keyList != null && i < keyList.size(); i++)
			{				
				String key = keyList.get(i);
				String value = elesRef.get(key);
				// String.replace swaps every occurrence, so a field used twice maps to the same
				// column both times; a name with no column stays as written in the formula.
				express = express.replace(key, value);
				values.add(value);
			}
			// 填充公式
			sql = fillRuleToSQL(express,tableN);
			// A select that executes shows the rewritten formula parses against the table's
			// columns, giving true; any exception it throws is swallowed and control falls through
			// to false. For example, with only a known, "a+b" becomes "_a_b0+b", the query fails
			// and the result is false.
			try {
				System.out.println(sql);
				stmt.executeQuery(sql);
				return true;
			} catch (Exception e) {
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}

	/**
	 * 描述：通过给定的element，得到此element下的叶结点
	 * @param ele
	 * @return
	 */
	private static List<Element> getLeafage(Element ele){
		// Walks child elements depth-first in document order. An element with no child elements
		// counts as a leaf; otherwise its own leaves are collected. The starting element itself is
		// never added, so a childless root yields an empty list.
		List<Element> leafEle = new ArrayList<Element>();
		List list = ele.elements();
		for(int i = 0; list != null && i < list.size(); i++){
			Element sonele = (Element)list.get(i);
			if(sonele != null){
				if(sonele.elements() == null || sonele.elements().size() == 0)
					leafEle.add(sonele);
				else leafEle.addAll(getLeafage(sonele));
			}
		}
		return leafEle;
	}
	
	/**
	 * 描述：找出document的叶结点,并使叶结点带着prefix前缀
	 * @param doc
	 * @param prefix
	 * @return
	 */
	public static List<String> elicitEle(Document doc,String prefix){
		Element root = doc.getRootElement();
		List<Element> eleList = getLeafage(root);
		List<String> eles = new ArrayList<String>();
		for(int i = 0; eleList != null && i < eleList.size(); i++)
		{	
			Element leafEle = eleList.get(i);
			// getPath gives the element's absolute path, which Dom4jUtil.unPrefixXpath rewrites
			// before the optional prefix is attached.
			String xpath = leafEle.getPath();
			xpath = Dom4jUtil.unPrefixXpath(xpath);
			
			// An empty prefix leaves the path bare; otherwise it becomes prefix:path, the form the
			// formulas refer to. prefix must not be null, since equals is called on it.
			if(!prefix.equals(""))
				xpath = prefix + ":" + xpath;
			eles.add(xpath);
		}
		return eles;
	}
	/**
	 * 描述：判断此次域关联公式是否符合规则（主要判断生成公式时的引用字段是否有）
	 * @param express 次域关联式 <code>String</code>
	 * @param target 目标字段，其前缀用于字段的xpath <code>String</code>
	 * @param doc 提供字段的文档<code>Document</code>
	 * @return boolean 符号规则<code>true</code>，不符号规则<code>false</code>
	 */
	public static boolean isRightInnerFieldRelation(String express, String target,Document doc){
		// The prefix is the text before the first colon of target, e.g. "my:/test" gives "my"; a
		// target without a colon gives no prefix.
		int colon = target.indexOf(':');
		String prefix = "";
		if(colon != -1){
			prefix = target.substring(0, colon);
		}
		Element root = doc.getRootElement();
		List<Element> eleList = getLeafage(root);
		// Same leaf collection as elicitEle, so the names built here match what that method
		// returns for the same prefix.
		List<String> eles = new ArrayList<String>();
		for(int i = 0; eleList != null && i < eleList.size(); i++)
		{	
			Element leafEle = eleList.get(i);
			String xpath = leafEle.getPath();
			xpath = Dom4jUtil.unPrefixXpath(xpath);
			
			if(!prefix.equals(""))
				xpath = prefix + ":" + xpath;
			eles.add(xpath);
		}
		// The formula goes into a FieldRelation with an empty first argument so isRightRule can
		// read it back through getExpress.
		FieldRelation fr = new FieldRelation("",express);
		return isRightRule(eles,fr);
	}
	
	public static void main(String[] args)
	{
		// Demo run: checks a formula over fields under the my prefix against a form template read
		// from a fixed local path.
		final String filename = "C:/Documents and Settings/sampleuser/桌面/test/Infopath/newtest1/infopath/template.xml";
		Document doc = Dom4jUtil.readDocument(filename);
		System.out.println(RuleCheck.isRightInnerFieldRelation("sum(my:/myFields/group/group1/价格)*(1+0.01*my:/myFields/增值/个人增值税)", "my:/test", doc));
	}
}
