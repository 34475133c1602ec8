/*
 * Runs the caller side once. It imports a template from the folder in args[0], fills one data
 * instance and hands it back with setContent. It then reads one field by its model ref name,
 * renders the data and exports the template to the path in args[1].
 */
package com.briraria.passsyn.xfile.example;

import com.briraria.passsyn.xfile.XFileData;
import com.briraria.passsyn.xfile.XFileManager;
import com.briraria.passsyn.xfile.XFileResult;
import com.briraria.passsyn.xfile.XFileTemp;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * xfile 库的示例，做调用方的那部分：导入随示例附带的请假单表单，由它建一份表单数据，
 * 读出一个字段，把数据预览成 HTML，再把模板导出成 .xfi 文件。
 * 工作目录须含 xfile_workspace/。参数：表单文件夹、导出文件路径。
 */
public class XFileExample {

	public static void main(String[] args) throws Exception {
		String formDir = args[0];
		String xfiFile = args[1];

		// 导入模板
		XFileResult imported = XFileManager.importTemplate("leave", formDir);
		// The state is not checked; a failed import returns null and ends here with a
		// NullPointerException.
		XFileTemp template = (XFileTemp) imported.getResult();
		System.out.println("导入模板：" + template.getTemplateId() + "，" + imported.getState()
				+ "，视图 " + XFileManager.allViewSName(template));

		// 建表单数据并填入内容
		XFileData data = new XFileData(template);
		Document doc = data.getContent();
		Element root = doc.getRootElement();
		root.element("applicant").setText("张三");
		root.element("days").setText("3");
		// dom4j's element gives null for a missing child, so the form must define applicant, days
		// and reason, or setText throws.
		root.element("reason").setText("探亲");
		data.setContent(doc);
		System.out.println("表单数据：" + data.getId());

		// 读字段
		System.out.println("申请人：" + data.getValue("leave:[applicant]"));

		// 预览
		System.out.println("HTML 预览：" + data.getHtml());

		// 导出模板
		boolean exported = XFileManager.exportTemplate(template, xfiFile);
		// exportTemplate reports failure only as false; no exception is thrown for it.
		System.out.println("导出模板：" + xfiFile + (exported ? "" : "，失败"));
	}
}
