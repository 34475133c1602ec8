/*
 * Reads a template document into an ElementTree that mirrors its element nesting, plus a map of
 * column definitions, one per leaf name, with their types turned into SQL types. Children whose
 * names start with any string in spilthList are left out together with their subtrees. When the
 * root has a namespace prefix, only children with that same prefix are kept. Leaves sharing a name
 * produce one definition, the last one met. The root's templateID attribute, if present, becomes
 * the id.
 */
package com.briraria.passsyn.xfile.complextransform1;

import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * XML文件和数据模型的映射类<br>
 * 如果有重复的节点保留一个
 * 
 */
public class SampledataInfo {
	/**
	 * 模板的ID
	 */
	private String id;
	// 存放要忽略的字符的开头
	private List<String> spilthList = new ArrayList<String>();

	/**
	 * Root of the mirrored tree, filled in place by BuildTree from the constructor.
	 */
	private ElementTree elementTree = new ElementTree();
	private Map<String, ColumnDef> columnDefs = new HashMap<String, ColumnDef>();

	public Map<String, ColumnDef> getColumnDefs() {
		return columnDefs;
	}

	public ElementTree getElementTree() {
		return elementTree;
	}

	public List<String> getSpilthList() {
		return spilthList;
	}

	public void setSpilthList(List<String> spilthList) {
		this.spilthList = spilthList;
	}

	/**
	 * This constructor leaves spilthList empty, so nothing is skipped.
	 */
	public SampledataInfo(Document document) {
		Element rootEle = document.getRootElement();
		String rootprefix = rootEle.getNamespacePrefix();
		if (rootEle.attributeValue("templateID") != null) {
			this.id = rootEle.attributeValue("templateID");
		}

		if (rootprefix != null && !rootprefix.equals("")) {
			BuildTree(rootEle, elementTree, rootprefix);
		} else {
			BuildTree(rootEle, elementTree);
		}
		transDef(columnDefs);

	}

	public SampledataInfo(Document document, List<String> spilthList) {
		Element rootEle = document.getRootElement();
		String rootprefix = rootEle.getNamespacePrefix();
		// The skip list is set before the tree is built because BuildTree reads it while walking.
		this.setSpilthList(spilthList);
		if (rootEle.attributeValue("templateID") != null) {
			this.id = rootEle.attributeValue("templateID");
		}

		if (rootprefix != null && !rootprefix.equals("")) {
			BuildTree(rootEle, elementTree, rootprefix);
		} else {
			BuildTree(rootEle, elementTree);
		}
		transDef(columnDefs);

	}

	/**
	 * 先存储下定义，这个里面会有重复重名的字段，下面统一列名的时候要这个东西
	 */
	private void addDef(Element element) {
		ColumnDef columnDef = new ColumnDef();

		columnDef.setName(element.getName());
		// Example: type "xhtml" with no length gives length 40000, while a length attribute such
		// as "200" replaces that value; a non-numeric length throws NumberFormatException.
		if (element.attributeValue("type") != null
				&& !element.attributeValue("type").equals("")) {
			columnDef.setType(element.attributeValue("type"));
			if (element.attributeValue("type").equals("xhtml")) {
				columnDef.setLength(40000);
			}

		}
		if (element.attributeValue("length") != null
				&& !element.attributeValue("length").equals("")) {
			columnDef.setLength(Integer
					.parseInt(element.attributeValue("length")));
		}
		columnDefs.put(columnDef.getName(),columnDef);

	}

	private void BuildTree(Element element, ElementTree elementTree) {
		elementTree.setName(element.getName());

		List list = element.elements();
		List<ElementTree> sonlist = new ArrayList<ElementTree>();
		for (int i = 0; i < list.size(); i++) {
			ElementTree eleTree = new ElementTree();
			Element ele = (Element) list.get(i);
			eleTree.setFather(elementTree);
			eleTree.setName(ele.getName());
			// Each child node takes its prefix from the parent element, not from the child itself.
			eleTree.setPrefix(element.getNamespacePrefix());

			// 忽略掉以特殊开头的字符串
			List<String> spiltStrList = this.getSpilthList();
			// Example: with spilthList ["tmp"], a child named "tmpNote" is dropped with its
			// subtree and is not added to the son list.
			if (spiltStrList != null && spiltStrList.size() > 0) {
				boolean isSpilt = false;
				Iterator iterator = spiltStrList.iterator();
				while (iterator.hasNext()) {
					String spilthStr = (String) iterator.next();
					String eleName = ele.getName();
					if (eleName.startsWith(spilthStr)) {
						isSpilt = true;
					}
				}
				if (isSpilt) {
					continue;
				}
			}

			// Leaves give column definitions; any child that has elements is walked further
			// instead.
			if (ele.elements() == null || ele.elements().size() == 0) {
				addDef(ele);
			} else {
				BuildTree(ele, eleTree);
			}
			sonlist.add(eleTree);
		}
		elementTree.setSon(sonlist);
	}

	/**
	 * 
	 * @param element
	 *            xml的节点
	 * @param elementTree
	 * @param prefix
	 *            前缀名
	 */
	private void BuildTree(Element element, ElementTree elementTree,
			String prefix) {
		elementTree.setName(element.getName());
		// Unlike the other overload, this one also sets the root node's own prefix.
		elementTree.setPrefix(element.getNamespacePrefix());
		List list = element.elements();
		List<ElementTree> sonlist = new ArrayList<ElementTree>();
		for (int i = 0; i < list.size(); i++) {
			ElementTree eleTree = new ElementTree();
			Element ele = (Element) list.get(i);

			// 忽略掉以特殊开头的字符串
			List<String> spiltStrList = this.getSpilthList();
			if (spiltStrList != null && spiltStrList.size() > 0) {
				boolean isSpilt = false;
				Iterator iterator = spiltStrList.iterator();
				while (iterator.hasNext()) {
					String spilthStr = (String) iterator.next();
					String eleName = ele.getName();
					if (eleName.startsWith(spilthStr)) {
						isSpilt = true;
					}
				}
				if (isSpilt) {
					continue;
				}
			}

			// 只读取相同类型的命名空间
			if (ele.getNamespacePrefix() != null&& ele.getNamespacePrefix().equals(prefix)) {
				eleTree.setFather(elementTree);
				eleTree.setName(ele.getName());
				eleTree.setPrefix(element.getNamespacePrefix());
				if (ele.elements() == null || ele.elements().size() == 0) {
					addDef(ele);
				} else {
					BuildTree(ele, eleTree, prefix);
				}
				sonlist.add(eleTree);
			}
		}
		elementTree.setSon(sonlist);
	}

	/**
	 * 把定义中的类型转化成SQL语句中的类型
	 * 
	 * @param defs
	 */
	private void transDef(Map<String, ColumnDef> defs) {
		Set<String> defnames = defs.keySet();
		String[] names = defnames.toArray(new String[] {});
		for (int i = 0; i < defnames.size(); i++) {
			ColumnDef def = defs.get(names[i]);
			// Type names are matched ignoring case: "integer" becomes "int", while "string",
			// "anyURI", "xhtml" and any other type such as "date" become "varchar".
			if (def.getType().equalsIgnoreCase("string")
					|| def.getType().equalsIgnoreCase("anyURI")
					|| def.getType().equalsIgnoreCase("xhtml")) {
				def.setType("varchar");
			} else if (def.getType().equalsIgnoreCase("integer")) {
				def.setType("int");
			} else {
				def.setType("varchar");
			}

		}

	}

	public static void main(String[] args) {

		// Manual run: builds the info for a template read from a local file and discards it.
		String filename = "C:/Documents and Settings/user/桌面/schema/表4/template.xml";
		Document documet = Util_lbq.readDocument(filename);

		new SampledataInfo(documet);
		System.out.println();

	}

	public String getId() {
		return id;
	}

}
