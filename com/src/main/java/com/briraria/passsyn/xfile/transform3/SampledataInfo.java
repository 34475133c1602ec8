/*
 * Reads an XML sample-data document into a tree of ElementTree nodes. Along the way it collects
 * the root and branch element names (groups), the leaf names (fields), a map from each leaf's path
 * to its refName or element name, and a ColumnDef per leaf. The constructor does all the work: it
 * chooses the namespace-aware walk when the root has a prefix, then normalizes every collected
 * column type with transDef. The getters only return what was built there.
 */
package com.briraria.passsyn.xfile.transform3;

import com.briraria.passsyn.xfile.complextransform1.ColumnDef;
import com.briraria.passsyn.xfile.complextransform1.ElementTree;
import com.briraria.passsyn.xfile.Dom4jUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public class SampledataInfo {
	private List<String> groups = new ArrayList<String>();//存储sampledata的信息（按单元组存储）
	private List<String> fields = new ArrayList<String>();//存储字段名
	private String lastXpath;//sampledata最末端的Xpath
	private ElementTree elementTree = new ElementTree();//以树结构存储XML data的信息
	private Map<String, String> dictionaryMap = new HashMap<String, String>();//存储Schema字段的Xpath与refName的映射
	private Map<String, ColumnDef> columnDefs = new HashMap<String, ColumnDef>();
	private String id;

	public Map<String, ColumnDef> getColumnDefs() {
		return columnDefs;
	}

	// 获取groups
	public List<String> getGroups() {
		return groups;
	}

	// 获取ElementTree对象
	public ElementTree getElementTree() {
		return elementTree;
	}

	// 获取field字段名称
	public List<String> getFields() {
		return fields;
	}

	// 获取lastXpath
	public String getLastXpath() {
		return lastXpath;
	}

	public SampledataInfo(Document document) {
		Element rootEle = document.getRootElement();

		/**
		 * 如果该XML使用了命名空间，则需要特殊处理！
		 */
		String rootprefix = rootEle.getNamespacePrefix();
		if (rootEle.attributeValue("templateID") != null) {
			id = rootEle.attributeValue("templateID");
		}
		/**
		 * 解析XML文件。
		 */
		if (rootprefix != null && !rootprefix.equals("")) {

			// With a prefixed root, only child elements that carry the same prefix are walked.
			// Other elements stay out of the tree, fields and column definitions.
			BuildTree(rootEle, elementTree, rootprefix);

		} else {
		
			BuildTree(rootEle, elementTree);
		}
		transDef(columnDefs);
	}
	/**
	 * The column name is refName if present, else the element name. Type and length are set only
	 * from non-empty attributes, and length must parse as an int. A later leaf with the same name
	 * replaces the earlier definition.
	 */
	private void addDef(Element element) {
		ColumnDef columnDef = new ColumnDef();
		String refname = element.attributeValue("refName");
		if (refname != null) {
			columnDef.setName(refname);
		} else {
			columnDef.setName(element.getName());
		}
		if ((element.attributeValue("type") != null)
				&& !element.attributeValue("type").equals("")) {
			columnDef.setType(element.attributeValue("type"));
		}
		if ((element.attributeValue("length") != null)
				&& !element.attributeValue("length").equals("")) {
			columnDef.setLength(Integer.parseInt(element.attributeValue("length")));
		}
		columnDefs.put(columnDef.getName(), columnDef);
	}
	// 构建sampledata树
	private void BuildTree(Element element, ElementTree elementTree) {

		boolean flag = false;
		elementTree.setName(element.getName());
		// groups receives the root and every element that has children, in the order they are
		// visited.
		groups.add(elementTree.getName());
		List list = element.elements();
		List<ElementTree> sonlist = new ArrayList<ElementTree>();
		for (int i = 0; i < list.size(); i++) {
			ElementTree eleTree = new ElementTree();
			Element ele = (Element) list.get(i);

			eleTree.setFather(elementTree);
			eleTree.setName(ele.getName());

			eleTree.setPrefix(element.getNamespacePrefix());
			if (!(ele.elements() == null || ele.elements().size() == 0)) {
				BuildTree(ele, eleTree);
				flag = true;

			} else {
				/**
				 * 此时ele为叶子节点（field）
				 */
				fields.add(eleTree.getName());
				// The path is passed through Dom4jUtil.unPrefixXpath when Dom4jUtil.hasPrefix
				// reports a prefix, before it becomes a dictionary key.
				String xpath = ele.getPath();
				String refname = ele.attributeValue("refName");
				if (Dom4jUtil.hasPrefix(xpath)) {
					xpath = Dom4jUtil.unPrefixXpath(xpath);
				}
				if (refname != null) {
					dictionaryMap.put(xpath, refname);
				} else {
					dictionaryMap.put(xpath, ele.getName());
				}
				addDef(ele);
			}

			sonlist.add(eleTree);
		}
		// lastXpath is set by each element none of whose children have children. The last such
		// element to finish its walk wins.
		if (!flag) {
			lastXpath = element.getPath();
		}
		elementTree.setSon(sonlist);
	}

	// 构建sampledata树
	private void BuildTree(Element element, ElementTree elementTree, String prefix) {

		boolean flag = false;
		elementTree.setName(element.getName());
		elementTree.setPrefix(element.getNamespacePrefix());
		groups.add(elementTree.getName());
		List list = element.elements();
		List<ElementTree> sonlist = new ArrayList<ElementTree>();
		for (int i = 0; i < list.size(); i++) {
			ElementTree eleTree = new ElementTree();
			Element ele = (Element) list.get(i);
			if (!(ele.getNamespacePrefix() == null || !ele
					.getNamespacePrefix().equals(prefix))) {
				eleTree.setFather(elementTree);
				eleTree.setName(ele.getName());
				eleTree.setPrefix(element.getNamespacePrefix());
				if (!(ele.elements() == null || ele.elements().size() == 0)) {
					BuildTree(ele, eleTree, prefix);
					flag = true;

				} else {
					/**
					 * 此时ele为叶子节点（field）
					 */
					fields.add(eleTree.getName());
					String xpath = ele.getPath();
					String refname = ele.attributeValue("refName");
					if (Dom4jUtil.hasPrefix(xpath)) {
						xpath = Dom4jUtil.unPrefixXpath(xpath);
					}
					if (refname != null) {
						dictionaryMap.put(xpath, refname);
					} else {
						dictionaryMap.put(xpath, ele.getName());
					}
					addDef(ele);
				}

				sonlist.add(eleTree);
			}
		}
		if (!flag) {
			lastXpath = element.getPath();
		}
		elementTree.setSon(sonlist);
	}

	// 获取最末的groupName
	public String getLastGroup() {
		// After construction groups always holds at least the root, so i - 1 is a valid index.
		int i = groups.size();
		if (groups.get(i - 1) != null) {
			return groups.get(i - 1);
		} else {
			return null;
		}

	}

	private void transDef(Map<String, ColumnDef> defs) {
		Set<String> defnames = defs.keySet();
		String[] names = defnames.toArray(new String[0]);
		for(int i = 0; i < defnames.size(); i++ ){
			ColumnDef def = defs.get(names[i]);
			// Types are matched ignoring case: string and anyURI become varchar, integer becomes
			// int, and any other type, such as date, also becomes varchar.
			if (def.getType().equalsIgnoreCase("string") || def.getType().equalsIgnoreCase("anyURI")) {
				def.setType("varchar");
			} else {
				if (def.getType().equalsIgnoreCase("integer")) {
					def.setType("int");
				} else {
					def.setType("varchar");
				}

			}
		}
	}
	public static void main(String[] args) {
		String filename = "C:/Documents and Settings/sampleuser/桌面/schema/表4/sampledata.xml";
		Document documet = Util_lbq.readDocument(filename);
		new SampledataInfo(documet);
		System.out.println();
	}
	public Map<String, String> getDictionaryMap() {
		return dictionaryMap;
	}
	public String getId() {
		return id;
	}

}
