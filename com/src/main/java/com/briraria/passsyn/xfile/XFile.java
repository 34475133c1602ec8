/*
 * Pairs a form template with its data; the template is fixed at construction, while the data can
 * be replaced only from within this package.
 */
package com.briraria.passsyn.xfile;

public class XFile {

	private XFileTemp template;

	private XFileData data;
	
	public XFile(XFileTemp template,XFileData data){
		this.template = template;
		this.data = data;
	}

	public XFileTemp getTemplate() {
		return template;
	}

	public XFileData getData() {
		return data;
	}

	void setXFileData(XFileData data) {
		this.data = data;
	}
	
}
