/*
 * Wraps a dom4j form-instance document, exposing its root element as an XFileField and its id from
 * the root's templateId attribute.
 */
package com.briraria.passsyn.xfile;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class XFileModel {

	private Document doc;
	

	public XFileModel(Document doc) {
		this.doc = doc;
		

	}

	/**
	 * 得到该表单实例的根元素
	 */
	public XFileField getRoot() {

		return new XFileField(doc.getRootElement());
	}

	public String getId() {
		return doc.getRootElement().attributeValue("templateId");
	}






	public static void main(String[] args) {
		SAXReader reader = new SAXReader();


	}

}
