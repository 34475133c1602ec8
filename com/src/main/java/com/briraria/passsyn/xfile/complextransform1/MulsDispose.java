/*
 * Picks which repeating ("mul") section of a template the data should be read by, and returns an
 * ExactDatasByXML built for it. dispose asks ExactDatasByXML for the mul names. With none or one,
 * it uses the plain constructor. Otherwise it passes the index of the first listed mul whose
 * template subtree holds a field that the rules name for the given table. Failing that, it gathers
 * the non-leaf template elements the manifest marks as mul, keeps those the rules touch, takes the
 * one with the longest path, descends through nested muls and looks that name up in the list.
 * Field names come from "tableId:[field]" tokens in each rule's expression and target.
 */
package com.briraria.passsyn.xfile.complextransform1;

import com.briraria.passsyn.xfile.FieldRelation;
import com.briraria.passsyn.xfile.Rule;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 根据规则选出要保留的mul信息<br>
 * 搜索规则，<br>
 * 如果有mul中有对应规则则不继续搜索，如果没有则找最底层的有规则的mul<br>
 * 输出数据的XML
 * 
 */

public class MulsDispose {

	/**
	 * 删除不需要的mul
	 * 
	 * @param manifestDoc
	 * @param templateDoc
	 * @param dataDoc
	 * @param modelDoc
	 * @param rules
	 * @param tableId
	 * @return 按选出的mul位置解析数据的对象
	 */
	public ExactDatasByXML dispose(Document manifestDoc, Document templateDoc,
			Document dataDoc, Document modelDoc, List<Rule> rules, String tableId) {
		ExactDatasByXML edx = new ExactDatasByXML();
		edx.exactIsMulInfo(manifestDoc, templateDoc);
		// The index i later handed to ExactDatasByXML is a position in this list.
		List<String> mullist = edx.getMulList();
		// 如果是单一的或者是没有mul
		if (mullist == null || mullist.size() <= 1) {
			return new ExactDatasByXML(manifestDoc, templateDoc, dataDoc,
					modelDoc);
		} else {
			// The first listed mul that matches wins, even if a deeper one also matches.
			for (int i = 0; i < mullist.size(); i++) {
				String mul = mullist.get(i);
				// mul中有规则涉及的字段
				if (isruleInMul(rules, mul, templateDoc, tableId)) {

					return new ExactDatasByXML(manifestDoc, templateDoc,
							dataDoc, modelDoc, i);
				}
			}
			/*
			 * 否则在模版的所有mul中找出有规则涉及的、处在最底层的mul
			 */
			String mulStr = getbottomMul(getmulsEle(manifestDoc, templateDoc),
					rules, tableId, templateDoc);
			if (mulStr == null) {
				return new ExactDatasByXML(manifestDoc, templateDoc, dataDoc,
						modelDoc);
			}
			// The bottom mul is found by name in the template, so it is mapped back to its
			// position in mullist; if the name is absent, the default constructor is used.
			for (int i = 0; i < mullist.size(); i++) {
				String mul = mullist.get(i);
				if (mul.equals(mulStr)) {

					return new ExactDatasByXML(manifestDoc, templateDoc,
							dataDoc, modelDoc, i);
				}
			}
			return new ExactDatasByXML(manifestDoc, templateDoc, dataDoc,
					modelDoc);
		}
	}

	/**
	 * 判断mul中有无规则涉及的字段<br>
	 * 实现思路：从模版文件搜索出mul,然后搜索它所有的儿子节点，到规则中搜索有没有与它相同的<br>
	 * 如果有则 返回true
	 * 
	 * @param rules
	 * @param mul
	 * @param templateDoc
	 * @param tableId
	 * @return
	 */
	private boolean isruleInMul(List<Rule> rules, String mul,
			Document templateDoc, String tableId) {
		String prefix = templateDoc.getRootElement().getNamespacePrefix();

		if (!prefix.equals("")) {
			prefix += ":";
		}
		String path = "//*/" + prefix + mul;
		Element ele = (Element) templateDoc.selectSingleNode(path);
		List<Element> sons = new ArrayList<Element>();
		List<String> sonStrs = new ArrayList<String>();
		Util_lbq.getSons(ele, sons);
		// 把节点转化为字符串
		for (int i = 0; i < sons.size(); i++) {
			Element sonEle = sons.get(i);
			sonStrs.add(sonEle.getName());
		}
		List<String> ruleEle = new ArrayList<String>();
		// Each rule is cast to FieldRelation, so any other Rule subtype throws ClassCastException;
		// null rules give no fields and the method returns false.
		for (int i = 0; rules != null && i < rules.size(); i++) {
			FieldRelation fr = (FieldRelation) rules.get(i);
			ruleEle.addAll(exactFields(fr, tableId));

		}
		for (int i = 0; i < ruleEle.size(); i++) {
			String frs = ruleEle.get(i);
			if (sonStrs.contains(frs)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 查出源表达式和目标表达式中所包含的该表的字段<br>
	 * 前提假设 表达式中只有字段
	 * 
	 * @param fr
	 * @param tableId
	 * @return
	 */
	private List<String> exactFields(FieldRelation fr,
			String tableId) {
		List<String> fieldEle = new ArrayList<String>();
		// Example with tableId "T1" and expression "T1:[a]+T2:[c]+T1:[b]": the first search yields
		// "a", the loop resumes after each closing bracket and yields "b", and "c" belongs to
		// another table and is ignored.
		String express = fr.getExpress();
		// 先把源表达式里的字段搜索出来，再把目标表达式里的字段搜索出来
		for (int i = 0; i < 2; i++) {
			if (i == 1) {
				express = fr.getTarget();
			}
			String field = "";
			int start = express.indexOf(tableId + ":[");
			int end = express.indexOf(']', start);
			if (start == -1 || end == -1) {
				continue;
			}
			start = start + (tableId + ":[").length();
			field = express.substring(start, end);
			fieldEle.add(field);
			// 从上一个字段的结束位置继续搜索
			while (start != -1 && end != -1) {
				start = express.indexOf(tableId + ":[", end);
				if (start == -1) {
					break;
				}
				end = express.indexOf(']', start);
				start = start + (tableId + ":[").length();
				field = express.substring(start, end);
				fieldEle.add(field);
			}
		}
		return fieldEle;
	}

	
	/**
	 * 在有规则涉及的mul中找出处在最底层的mul<br>
	 * 
	 * @param mulsEle
	 * @param rules
	 * @return
	 */
	private String getbottomMul(List<Element> mulsEle, List<Rule> rules,
			String tableId, Document templateDoc) {
		if (mulsEle == null) {
			return null;
		}
		// 层次结构最深的有规则涉及的mul
		Element mul = null;
		for (int i = 0; i < mulsEle.size(); i++) {
			Element mulEle = mulsEle.get(i);
			if (isruleInMul(rules, mulEle.getName(), templateDoc, tableId)) {
				if (mul == null) {
					mul = mulEle;
				}
				// getPath() results are compared by string length, so the longer path wins; on
				// equal lengths the earlier element stays, which also covers the first candidate
				// compared with itself.
				if (mulEle.getPath().length() > mul.getPath().length()) {
					mul = mulEle;
				}
			}
		}
		if (mul == null) {
			return null;
		}
		// 找到最底层的
		mul = getBottomMulEle(mul, mulsEle);
		return mul.getName();
	}

	/**
	 * 递归找出,最低层次节点，看看它的儿子中有没有在mulList其中的名字，有则返回它们父节点的最底层的元素
	 * 
	 * @param ele
	 * @return
	 */
	private Element getBottomMulEle(Element ele, List<Element> mulList) {
		// Children are checked in document order and the first child whose name matches any mul is
		// followed; when none matches, ele itself is the bottom.
		List soneles = ele.elements();
		for (int j = 0; j < soneles.size(); j++) {
			Element sonele = (Element) soneles.get(j);
			for (int i = 0; i < mulList.size(); i++) {
				if (sonele.getName().equals(mulList.get(i).getName())) {
					return getBottomMulEle(sonele, mulList);
				}
			}
		}
		return ele;
	}

	/**
	 * 在模版文件中登记所有的mul节点
	 * 
	 * @param manifestDoc
	 * @param template
	 * @return
	 */
	private static List<Element> getmulsEle(Document manifestDoc,
			Document template) {
		List<Element> mulsEle = new ArrayList<Element>();
		// Every template element is visited; leaves are skipped, and Util_lbq.isMulNode decides
		// from the manifest whether a non-leaf name counts as a mul.
		List list = template.selectNodes("//*");
		if (list == null) {
			return mulsEle;
		}
		for (int i = 0; i < list.size(); i++) {
			Element ele = (Element) list.get(i);
			// 只登记非叶子节点
			if (ele.elements().size() > 0) {
				String name = ele.getName();
				if (Util_lbq.isMulNode(manifestDoc, name)) {
					mulsEle.add(ele);
				}
			}
		}
		return mulsEle;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {

	}

}
