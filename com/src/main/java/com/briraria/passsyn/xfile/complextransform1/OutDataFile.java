/*
 * Turns flat records, each a map from leaf element name to text, into one or more XML documents
 * shaped like a template. outDatasFile must run first: it loads mulTable (which template names are
 * mul sections) and exception (xhtml field names), groups the records by leaf values outside any
 * mul, and builds one document per group. outDataFile copies the template prolog and root, and
 * addunrepeatData then walks the template recursively, splitting the records again at every mul
 * and emitting one copy of the mul per subgroup. Afterwards, empty elements whose template
 * counterparts carry a nil attribute get xsi:nil, and still-empty ones receive the template's
 * default text.
 */
package com.briraria.passsyn.xfile.complextransform1;

import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class OutDataFile {
	/**
	 * 放置有异常的字段（图片 和 html编码的字段，HTML中因为有一些特殊的字符<br>
	 * 通常会导致文件无法读取就变成不合法的文件，所以如果Field值中存在这一类字段 并且要写到文件中，必须特殊处理,图片的内容也不能直接拷贝）<br>
	 * 解决方法一：搜索所有字段如果为exception中的字段则把内容复制（为html中的字符串读写到XML中）
	 */
	private List<String> exception = new ArrayList<String>();

	public Map<String, Attribute> getEmptyFlagMap() {
		return emptyFlagMap;
	}

	/**
	 * Keyed by element name; addEmptyFlag reads only the key set, and entries accumulate across
	 * every document built by this instance.
	 */
	private Map<String, Attribute> emptyFlagMap = new HashMap<String, Attribute>();
	/**
	 * 存放mul元素
	 */
	private List<Element> mulList = new ArrayList<Element>();

	/**
	 * 存放mul元素
	 * 
	 * @return
	 */
	public List<Element> getMulList() {
		return mulList;
	}

	/**
	 * 所有的空标志记录下来
	 * 
	 * @param tempDoc
	 */
	private void exactemptyFlag(Document tempDoc) {

		List list = tempDoc.selectNodes("//*");
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Element ele = (Element) list.get(i);
			Attribute nilAtr = ele.attribute("nil");
			if (nilAtr != null) {
				emptyFlagMap.put(ele.getName(), nilAtr);
			}
		}
		return;
	}

	/**
	 * 为有标志的文件添加标志 不同于程序生成的会有标志
	 * 
	 * @param targetDoc
	 * @param prefix
	 */

	private void addEmptyFlag(
			Document targetDoc,// 目标文件
			String prefix// 目标文件前缀命名空间的别名
	) {

		Set<String> keySet = emptyFlagMap.keySet();
		List<String> keyList = new ArrayList<String>();
		keyList.addAll(keySet);
		// 把所有该有标志的都加上该标志
		for (int i = 0; i < keyList.size(); i++) {
			String name = keyList.get(i);
			// 添加前缀
			if (prefix != null && !prefix.equals("")) {
				name = prefix + ":" + name;
			}
			List list = targetDoc.selectNodes("//*/" + name);
			if (list == null) {
				break;
			}
			for (int j = 0; j < list.size(); j++) {
				Element sonele = (Element) list.get(j);
				if (sonele.getText().equals("")) {
					sonele.addAttribute("xsi:nil", "true");
				}
			}

		}

		return;
	}

	/**
	 * 从模版xml中获得默认值，并记录下来<br>
	 * <b>假设：由于以相同名称的节点用属性列表一一标识<br>
	 * ，对于那些属性值相同只是名称不同的节点之后按名称来区分，无法在文件中区分，因此给这些节点编写默认值没有意义所以在这忽略,或先找一个填一个</b>
	 * 
	 * @param tempDoc
	 * @return
	 */
	private Map<String, String> getTempDefaultValues(Document tempDoc) {
		Map<String, String> tempDefValues = new HashMap<String, String>();
		Element root = tempDoc.getRootElement();
		List<Element> list = Util_lbq.getAllLeafage(root);
		if (list == null) {
			return tempDefValues;
		}
		for (int i = 0; i < list.size(); i++) {
			Element ele = list.get(i);
			String name = ele.getName();
			// Only leaves with non-empty text give defaults; any part before a colon is dropped,
			// and a later leaf in the list with the same name replaces an earlier value.
			int colonIndex = -1;
			if ((colonIndex = name.indexOf(':')) != -1) {
				name = name.substring(colonIndex + 1);
			}
			if (ele.getText().equals("")) {
				continue;
			} else {
				tempDefValues.put(name, ele.getText());
			}
		}
		return tempDefValues;
	}

	private void addTempDefValuesToDoc(Document dataDoc,
			Map<String, String> tempDefValues) {

		// This runs after the records and nil flags are written, so a default never replaces a
		// value taken from the records.
		if (tempDefValues == null || tempDefValues.keySet().isEmpty()) {
			return;
		}
		List<String> names = new ArrayList<String>();
		names.addAll(tempDefValues.keySet());
		// 给无值记录赋默认值
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			String value = tempDefValues.get(name);
			// A default is added only where the element is still empty.
			List<Element> eles = dataDoc.selectNodes("//*/" + Util_lbq.addPrefix(name, dataDoc.getRootElement().getNamespacePrefix()));
			for (int j = 0; j < eles.size(); j++) {
				Element ele = eles.get(j);
				if (ele.getText().equals("")) {
					ele.addText(value);
				}
			}
		}
	}

	/**
	 * 复杂类型的样本数据加工<br>
	 * 基本思路是深度优先搜索，如果发现mul就停止搜索把下面所有的都设置为主键<br>
	 * 剩下的不是主键的都不可重复先<br>
	 * 讲所有的数据按主键分类，然后全排列把共用主键的都放到一块<br>
	 * 先给一个ID应该从1,2,3,4...
	 * 开始。然后给父元素添加那了的名称的儿子元素加.......这样查询的时候一键值去查
	 * 这样深度解析的主键就不会重复了。只在同一个父元素下的兄弟节点中保持独一无二
	 * 
	 * @param eRoot
	 * @return
	 */
	
	private List<String> exactKeyEleName(Element eRoot) {

		// Example: for root children a, b and a mul group holding c and d, the result is [a, b];
		// leaves inside the mul are left for the grouping done when that mul is written. mulTable
		// must already be filled, or no child is treated as a mul.
		List<String> nameList = new ArrayList<String>();
		List eleList = eRoot.elements();
		if (eleList == null) {
			return nameList;
		}
		for (int i = 0; i < eleList.size(); i++) {
			Element sonEle = (Element) eleList.get(i);
			// 如果是mul节点，则跳过
			String value = mulTable.get(sonEle.getName());
			if (value != null && value.equals("mul")) {

			} else {
				if (sonEle.elements().size() == 0) {

					nameList.add(sonEle.getName());

				} else {
					nameList.addAll(exactKeyEleName(sonEle)); // 如果有儿子把下面的儿子继续进行搜索
				}
			}
		}

		return nameList;
	}

	/**
	 * 其实是把深度优先解析出来的所有的mul的关系表
	 */
	private Map<String, String> mulTable = new HashMap<String, String>();

	/**
	 * 解析成表，把有重复的集合放到一个表中，把有联系的集合放到一个表中
	 * 
	 * @param keys
	 * @param rdatas
	 * @return
	 */
	private List<List<Map<String, String>>> exactTable(List<String> keys, // 主键的名称
			List<Map<String, String>> rdatas// 已经取好的数据
	) {

		// The input list is copied so that removing records while grouping leaves the caller's
		// list intact.
		List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
		if (rdatas == null) {
			return null;
		}
		datas.addAll(rdatas);

		List<List<Map<String, String>>> tablesdata = new ArrayList<List<Map<String, String>>>();
		// 如果没有主键把所需要的字段全部放到一张上
		if (keys == null || (keys != null && keys.size() == 0)
				|| rdatas.size() == 0) {
			tablesdata.add(datas);
			return tablesdata;
		}
		// 如果有主键则把主键相等的分为一张表
		List<String> keyList = new ArrayList<String>();
		keyList.addAll(datas.get(0).keySet());

		// Each pass seeds a group with the first remaining record and moves into it every later
		// record whose key values agree with that seed; a key missing from either record counts as
		// agreeing. Example with keys [a]: {a=1}, {a=2}, {a=1} give groups [{a=1},{a=1}] and
		// [{a=2}].
		while (datas.size() > 0) {

			List<Map<String, String>> tDatas = new ArrayList<Map<String, String>>();
			Map<String, String> data = datas.get(0);
			tDatas.add(data);
			datas.remove(0);
			for (int i = 0; datas.size() != 0 && i < datas.size(); i++) {

				Map<String, String> data1 = datas.get(i);
				boolean flag = true;
				for (int j = 0; j < keys.size(); j++) {
					String key = keys.get(j);

					String value1 = data.get(key);
					String value2 = data1.get(key);

					if (value1 != null && value2 != null
							&& !value1.equals(value2)) {
						flag = false;
						break;
					}
				}

				if (flag) {
					tDatas.add(data1);
					datas.remove(i);

					// After a removal the next record shifts into index i, so i is stepped back to
					// check it.
					i--;
				}
			}
			tablesdata.add(tDatas);
		}
		return tablesdata;
	}

	/**
	 * 把文档里的关于XML结构的信息弄出来。这样之后就可以解析数据了
	 * 
	 * @param temDoc
	 * @return
	 */
	private static Document begDataHead(Document temDoc) {
		// The template's top-level nodes before the root, such as processing instructions, are
		// carried over; the last node is taken to be the root and left out, since outDataFile
		// builds its own.
		Document targetDoc = Dom4jUtil.createDocument();
		List contentList = new ArrayList();
		// 1:将xml文件中的节点加入
		contentList.addAll(temDoc.content());
		// 2:把根元素移除
		contentList = contentList.subList(0, contentList.size() - 1);
		// 3:加入目标文件
		targetDoc.content().addAll(contentList);
		contentList.clear();
		return targetDoc;
	}

	@SuppressWarnings("unchecked")
	private static List<Namespace> getNamespaces(Element root) {

		List<Namespace> nsList = new ArrayList<Namespace>();
		// Namespace nodes are expected at the front of the root's content; the first node of
		// another kind fails the cast, and the catch returns what was gathered up to then.
		try {
			List list = root.content();
			for (int i = 0; i < list.size(); i++) {
				Namespace ns = (Namespace) list.get(i);
				nsList.add(ns);
			}
		} catch (Exception e) {
			return nsList;
		}
		return nsList;
	}

	/**
	 * 获得复合类型的文档<br>
	 * 
	 * @param temDoc
	 *            模版文件
	 * @param manDoc
	 *            manifest文件
	 * @param model
	 *            模型文件
	 * @param datas
	 *            数据
	 */

	public List<Document> outDatasFile(
			// 解析的元素
			Document temDoc,
			Document manDoc,
			Document model,
			List<Map<String, String>> datas// 数据，因为数据库和最初的样本数据是没有关系的，如果要对应就要先读出来，
	// 可以根据可以来分类
	) {
		List<Document> targets = new ArrayList<Document>();

		mulTable = Util_lbq.exactIsMulInfo(manDoc, temDoc);
		exception = Dom4jUtil.exactExceptionType(model, "xhtml");

		// mulTable and exception are reset on every call, even when there are no records and null
		// is returned.
		if (datas == null || datas.size() == 0) {
			return null;
		}
		Element eRoot = temDoc.getRootElement();
		// 分组
		List<String> keys = exactKeyEleName(eRoot);
		List<List<Map<String, String>>> tablesdata = exactTable(keys, datas);
		if (tablesdata == null) {
			return null;
		}

		// Each group becomes one document, which is given a relative manifest path through
		// Dom4jUtil.addHref.
		for (int i = 0; i < tablesdata.size(); i++) {
			List<Map<String, String>> datas1 = tablesdata.get(i);
			Document target = outDataFile(temDoc,// 文件模版
					manDoc,
					datas1);
			Dom4jUtil.addHref(target, "../../template/infopath/manifest.xsf");
			targets.add(target);
		}
		return targets;
	}

	private void addunrepeatData(
			// 目标
			Element ele,
			// 数据
			List<Map<String, String>> datas,
			// 模版
			Element tempEle,
			// 命名空间别名
			String prefix// 命名空间
	) {
		// 递归结束的条件
		if (datas == null || datas.size() == 0) {
			return;
		}
		// Leaf values here are read from the first record only; grouping has made the records
		// agree on these keys wherever both hold them.
		Map<String, String> data = datas.get(0);
		List sonList = tempEle.elements();
		for (int i = 0; i < sonList.size(); i++) {
			Element sonEle = (Element) sonList.get(i);
			// The element is created before its content, so template order is kept in the output.
			Element newsonE = ele.addElement(Util_lbq.addPrefix(sonEle
					.getName(), prefix));

			// 如果是叶子节点
			if (sonEle.elements().size() == 0) {

				if (exception.contains(sonEle.getName())) {
					// The value is parsed as XML and its nodes are copied, so markup stays markup
					// instead of escaped text. A null value gives an empty element, and a value
					// that fails to parse is copied as text.
					newsonE.content()
							.addAll(tranStrToEle(data.get(sonEle.getName()))
									.content());
				} else {
					String dataText = data.get(sonEle.getName());
					if (dataText != null) {
						newsonE.setText(dataText);
					}

				}
			} else {
				// 如果是mul节点
				List<List<Map<String, String>>> tabledata;
				// Every non-leaf template name is expected to have an entry in mulTable, since the
				// value is compared without a null check.
				if (mulTable.get(sonEle.getName()).equals("mul")) {
					// Example: records {a=1,c=x} and {a=1,c=y} under a mul whose only leaf is c
					// split into two groups, giving two adjacent mul elements holding x and y.
					tabledata = exactTable(exactKeyEleName(sonEle), datas);
					List<Map<String, String>> sondatas = tabledata.get(0);
					addunrepeatData(newsonE, sondatas, sonEle, prefix);
					for (int j = 1; j < tabledata.size(); j++) {
						sondatas = tabledata.get(j);
						// Extra copies are appended to the same parent right after the first,
						// before the template's next sibling is written.
						Element newsonE1 = ele.addElement(Util_lbq
								.addPrefix(sonEle.getName(), prefix));
						addunrepeatData(newsonE1, sondatas, sonEle, prefix);
					}
				} else {
					// 如果是普通节点
					addunrepeatData(newsonE, datas, sonEle, prefix);
				}

			}
		}
	}

	/**
	 * 获得复合类型的文档<br>
	 * 
	 * @param temDoc
	 *            模版文件
	 * @param manDoc
	 *            manifest文件
	 * @param datas
	 *            数据
	 */

	private Document outDataFile(
			// 解析的元素
			Document temDoc, Document manDoc,
			List<Map<String, String>> datas// 数据，因为数据库和最初的样本数据是没有关系的，如果要对应就要先读出来，
	// 可以根据可以来分类
	) {

		Document targetDoc = begDataHead(temDoc);

		Element eRoot = temDoc.getRootElement();
		Element targetRoot = null;
		String prefix = eRoot.getNamespacePrefix();
		// 设置根节点

		if (prefix != null && !prefix.equals("")) {
			// The root is named with the template's prefix, and its QName is then set from the
			// template root so it carries that namespace; if that fails, the error is printed and
			// the root as first created stays.
			targetRoot = targetDoc.addElement(prefix + ":" + eRoot.getName());
		} else {
			targetRoot = targetDoc.addElement(eRoot.getName());
		}

		try {

			targetRoot.setQName(new QName(eRoot.getName(), eRoot.getNamespace(),
					eRoot.getQualifiedName()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The output root declares the same namespaces as the template root.
		targetRoot.content().addAll(getNamespaces(eRoot));
		// 把所有的都添加到文件
		addunrepeatData(targetRoot, datas, eRoot, prefix);
		// 添加空标志
		exactemptyFlag(temDoc);
		addEmptyFlag(targetDoc, prefix);

		Map<String, String> tempDefValues = getTempDefaultValues(temDoc);
		addTempDefValuesToDoc(targetDoc, tempDefValues);

		return targetDoc;
	}

	private Element tranStrToEle(String s) {

		SAXReader saxReader = new SAXReader();
		Element ele = null;
		// 没有值时按空串
		String text = s == null ? "" : s;
		try {
			// Wrapping lets a value with several top-level nodes, or bare text, parse as one
			// document. On a parse error the value is kept as text.
			s="<xhtmlValue>"+text+"</xhtmlValue>";
			Document doc = saxReader.read(new StringReader(s));
			ele= doc.getRootElement();
			
		} catch (DocumentException e) {
			e.printStackTrace();
			// 不是合法标记的值按文字写入
			ele = DocumentHelper.createElement("xhtmlValue");
			ele.setText(text);
		}
		return ele;

	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Manual run: reads the manifest, template, model and sample data from local files,
		// extracts records with ExactDatasByXML and writes each output document to a numbered
		// file.
		Map<String, String> data = new HashMap<String, String>();

		data.putAll(data);

		Document manifestDoc = Util_lbq
				.readDocument("C:/Documents and Settings/user/桌面/schema/表2_2/manifest.xsf");
		Document template = Util_lbq
				.readDocument("C:/Documents and Settings/user/桌面/schema/表2_2/template.xml");
		Document model = Dom4jUtil
				.readDocument("C:/Documents and Settings/user/桌面/schema/表2_2/model.xml");

		ExactDatasByXML e = new ExactDatasByXML(manifestDoc, template, Util_lbq
				.readDocument("C:/Documents and Settings/user/桌面/schema/表2_2/Data.xml"),
				model);
		List<Map<String, String>> datas1 = e.getDatas();

		OutDataFile o = new OutDataFile();
		List<Document> docs = o.outDatasFile(template, manifestDoc, model,
				datas1);
		for (int i = 0; i < docs.size(); i++) {
			Dom4jUtil.writerXML(docs.get(i), "E:/" + i + ".xml");
		}

	}

}
