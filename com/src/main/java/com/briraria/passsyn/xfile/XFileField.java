/*
 * Wraps a dom4j element as a form field, exposing its name, type, visibility, parent and children.
 * getRefName produces the "templateId:[name]" form that XFileData.getValue parses back.
 */
package com.briraria.passsyn.xfile;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class XFileField {

	private Element ele;

	public XFileField(Element ele) {
		this.ele = ele;
	}

	/**
	 * Reads templateId from the document root. An element with children yields "", while a leaf
	 * amount under root templateId T yields "T:[amount]".
	 */
	public String getRefName() {

		String tempId = ele.getDocument().getRootElement()
				.attributeValue("templateId");
		String name = ele.getName();
		if (ele.elements() != null && ele.elements().size() != 0)
			return "";
		return tempId + ":[" + name + "]";

	}

	public String getName() {
		return ele.getName();
	}

	public String getType() {
		return ele.attributeValue("type");
	}

	public List<XFileField> getChildren() {
		List<XFileField> ret = new ArrayList();
		List<Element> l = ele.elements();
		for (int i = 0; i < l.size(); i++)
			ret.add(new XFileField(l.get(i)));
		return ret;
	}

	/**
	 * For the root element, dom4j returns a null parent, so the result wraps null.
	 */
	public XFileField getParent() {
		return new XFileField(ele.getParent());
	}

	public String getVisable(){
		String visable = ele.attributeValue("visable"); 
		// A missing visable attribute counts as "yes".
		if(visable==null) visable = "yes";
		return visable;
	}
	
	/**
	 * Collects leaves depth-first in document order; a leaf returns a list holding only itself.
	 */
	public List<XFileField> getleafageXFileField() {
		// 处理子节点
		List<XFileField> eleList = new ArrayList<XFileField>();
		List<Element> sonEleList = ele.elements();
		if (sonEleList == null || sonEleList.size() == 0) {
			eleList.add(this);
			return eleList;

		} else {
			for (Element sonEle : sonEleList) {
				XFileField sonFileField = new XFileField(sonEle);
				List<XFileField> sonFileFieldList = sonFileField.getleafageXFileField();
				eleList.addAll(sonFileFieldList);
			}
			return eleList;
		}

	}

}
