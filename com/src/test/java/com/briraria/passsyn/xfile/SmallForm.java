/*
 * Writes a small InfoPath form folder under forms/<id> from a one-string description and imports
 * it. doc wraps the description in a myFields root in namespace urn:form:<id>. importForm walks
 * that document once, emitting a schema declaration for every element and a view control for each
 * leaf. During the same walk it overwrites each leaf's type text with its default, so the template
 * and sample data written afterwards carry defaults, not types. data wraps a document of the same
 * shape in a new XFileData for a template.
 */
package com.briraria.passsyn.xfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 测试用的小表单：由一段字段描述生成 InfoPath 表单文件夹（template.xml、sampledata.xml、myschema.xsd、
 * manifest.xsf、view1.xsl），再用 XFileManager.importTemplateWithId 导入。描述中 ~ 代表前缀，叶子的文字是
 * 它的 xsd 类型（空为 string），可带 =默认值；rep 中的元素是重复组；名以 _签章 结尾的叶子在视图中是图片控件。
 */
class SmallForm {
	/**
	 * Namespace of the manifest elements (xsf prefix).
	 */
	static final String XSF = "http://schemas.microsoft.com/office/infopath/2003/solutionDefinition";
	/**
	 * Namespace used for xd:binding and xd attributes in the manifest and view.
	 */
	static final String XD = "http://schemas.microsoft.com/office/infopath/2003";

	/** 表单文档：根 myFields 在表单的名称空间中 */
	static Document doc(String id, String prefix, String fields) throws Exception {
		// Each ~ becomes the prefix and a colon; for example prefix my with "<~title/>" gives
		// <my:title/> in namespace urn:form:<id>.
		return DocumentHelper.parseText("<" + prefix + ":myFields xmlns:" + prefix + "=\"urn:form:" + id + "\">"
				+ fields.replace("~", prefix + ":") + "</" + prefix + ":myFields>");
	}

	/**
	 * The content's namespace is urn:form: followed by the template's id, so callers must pass the
	 * prefix the form was imported with.
	 */
	static XFileData data(XFileTemp temp, String prefix, String fields) throws Exception {
		XFileData data = new XFileData(temp);
		data.setContent(doc(temp.getId(), prefix, fields));
		return data;
	}

	@SuppressWarnings("unchecked")
	static XFileTemp importForm(String id, String prefix, String fields, String... rep) throws Exception {
		Document spec = doc(id, prefix, fields);
		String p = prefix + ":", xmlns = " xmlns:" + prefix + "=\"urn:form:" + id + "\"";
		StringBuilder schema = new StringBuilder(), view = new StringBuilder(), editing = new StringBuilder();
		for (Element e : (List<Element>) spec.selectNodes("//*")) {
			String name = e.getName();
			// A leaf has no child elements, and its text is the type description.
			if (e.elements().isEmpty()) {
				// For example "int=5" becomes "int=5 ", which splits to ["int", "5 "]: the type is
				// xsd:int and the default is 5. Empty text becomes " ", which yields a string with
				// an empty default.
				String[] type = (e.getText() + " ").split("=");
				schema.append("<xsd:element name='" + name + "' type='xsd:" + (type[0].trim().isEmpty() ? "string" : type[0].trim()) + "'/>");
				e.setText(type.length > 1 ? type[1].trim() : "");
				// Only leaves whose name ends in _签章 become images; every other leaf is a span
				// that shows its own value.
				view.append(name.endsWith("_签章") ? "<img xd:binding='" + p + name + "'/>"
						: "<span xd:binding='" + p + name + "'><xsl:value-of select='.//" + p + name + "'/></span>");
				continue;
			}
			// Children are referenced with ref, which resolves because the walk also declares
			// every element globally.
			schema.append("<xsd:element name='" + name + "'><xsd:complexType><xsd:sequence>");
			for (Element c : (List<Element>) e.elements())
				schema.append("<xsd:element ref='" + p + c.getName() + "' minOccurs='0'"
						+ (Arrays.asList(rep).contains(c.getName()) ? " maxOccurs='unbounded'" : "") + "/>");
			schema.append("</xsd:sequence></xsd:complexType></xsd:element>");
		}
		// Each repeating name gets a manifest edit entry named <name>_1, which inserts a copy of
		// that element as it now stands (with defaults) using xCollection.
		for (String r : rep) {
			Element e = (Element) spec.selectSingleNode("//" + p + r);
			editing.append("<xsf:xmlToEdit name='" + r + "_1' item='" + e.getPath() + "'><xsf:editWith component='xCollection'>"
					+ "<xsf:fragmentToInsert><xsf:chooseFragment>" + e.asXML() + "</xsf:chooseFragment></xsf:fragmentToInsert></xsf:editWith></xsf:xmlToEdit>");
		}
		// The folder is relative to the working directory and is not emptied, so importing the
		// same id again overwrites its files.
		File dir = new File("forms", id);
		dir.mkdirs();
		// Only the template carries the mso-infoPathSolution instruction pointing at manifest.xsf;
		// the sample data is the bare root.
		write(dir, "template.xml", "<?mso-infoPathSolution href=\"manifest.xsf\" ?>" + spec.getRootElement().asXML());
		write(dir, "sampledata.xml", spec.getRootElement().asXML());
		write(dir, "myschema.xsd", "<xsd:schema targetNamespace='urn:form:" + id + "'" + xmlns
				+ " xmlns:xsd='http://www.w3.org/2001/XMLSchema' elementFormDefault='qualified'>" + schema + "</xsd:schema>");
		// The manifest lists the schema with its namespace property, the template and the view,
		// and defines a single default view, View 1, whose editing section is the repeat entries.
		write(dir, "manifest.xsf", "<xsf:xDocumentClass xmlns:xsf='" + XSF + "' xmlns:xd='" + XD + "'" + xmlns + "><xsf:package><xsf:files>"
				+ "<xsf:file name='myschema.xsd'><xsf:fileProperties><xsf:property name='namespace' type='string' value='urn:form:" + id + "'/>"
				+ "</xsf:fileProperties></xsf:file><xsf:file name='template.xml'><xsf:fileProperties/></xsf:file>"
				+ "<xsf:file name='view1.xsl'><xsf:fileProperties/></xsf:file></xsf:files></xsf:package>"
				+ "<xsf:views default='View 1'><xsf:view name='View 1'><xsf:editing>" + editing + "</xsf:editing>"
				+ "<xsf:mainpane transform='view1.xsl'/></xsf:view></xsf:views></xsf:xDocumentClass>");
		write(dir, "view1.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:xd='" + XD + "'"
				+ xmlns + "><xsl:template match='/'><html><body>" + view + "</body></html></xsl:template></xsl:stylesheet>");
		// The import copies this folder into the workspace; the cast relies on the result holding
		// an XFileTemp.
		XFileResult result = XFileManager.importTemplateWithId(id, dir.getPath());
		return (XFileTemp) result.getResult();
	}

	/**
	 * Every file gets a UTF-8 XML declaration and is written as UTF-8 bytes, so the Chinese names
	 * stay readable.
	 */
	private static void write(File dir, String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text).getBytes(StandardCharsets.UTF_8));
	}
}
