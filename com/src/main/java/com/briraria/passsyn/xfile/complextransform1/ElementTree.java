/*
 * Holds one node of an XML element tree: a name, a prefix, a link up to its father and a list of
 * sons. The setters are independent, so setting a son list does not set each son's father.
 */
package com.briraria.passsyn.xfile.complextransform1;

import java.util.List;

/**
 * XML节点的树结构：名称、前缀、父节点和子节点列表（叶子节点的子节点列表为null）
 */
public class ElementTree {
	private String name;
	private String prefix;
	private ElementTree father;
	private List<ElementTree> son;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public ElementTree getFather() {
		return father;
	}

	public void setFather(ElementTree father) {
		this.father = father;
	}

	public List<ElementTree> getSon() {
		return son;
	}

	public void setSon(List<ElementTree> son) {
		this.son = son;
	}
}
