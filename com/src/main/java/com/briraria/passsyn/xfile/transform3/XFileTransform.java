/*
 * Converts a list of input XFiles into XFiles of a target template. Each input's data document is
 * flattened into a TableInfo, using the column definitions and dictionary read from that input's
 * own template. A TableInfo for the target is built from the target template, and TableTransform
 * fills its rows from the inputs under the static and dynamic rules. The filled rows are then
 * rendered into documents against an infopath template file, and each document is wrapped as an
 * XFile.
 */
package com.briraria.passsyn.xfile.transform3;

import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.FieldRelation;
import com.briraria.passsyn.xfile.Rule;
import com.briraria.passsyn.xfile.XFile;
import com.briraria.passsyn.xfile.XFileData;
import com.briraria.passsyn.xfile.XFileTemp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.io.DOMWriter;

public class XFileTransform {
	
	//把解析后的Document转换成xfile
	private List<XFile> transToXFile(List<Document> documents, XFileTemp template){
		// Creates one XFile per document, in list order. If setContent throws, the stack trace is
		// printed and the XFile is still added with that data.
		List<XFile> xfiles = new ArrayList<XFile>();
		DOMWriter writer = new DOMWriter();
		for (int i = 0; i < documents.size(); i ++ ){
			Document doc = documents.get(i);
			XFileData data = new XFileData(template);
			try {
				data.setContent(doc);
			} catch (Exception e) {
				e.printStackTrace();
			}
			XFile xfile = new XFile(template, data);
			xfiles.add(xfile);
		}
		return xfiles;
	}
	/**
	 * 进行表格转换
	 * @param inputs 输入的xfile 列表
	 * @param targetTemplate 要转换到的所对应的xfile的模版
	 * @param staticCon 静态条件
	 * @param dynamicCon 动态条件
	 * @return List<XFile> 转换后的xfile文件列表
	 */
	public static List<XFile> transform(List<XFile> inputs, XFileTemp targetTemplate,
			List<Rule> staticCon, List<com.briraria.passsyn.xfile.Condition> dynamicCon){
		XFileTransform xfileTransform = new XFileTransform();
		List<XFile> XFileList = new ArrayList<XFile>();
		List<TableInfo> tableList = new ArrayList<TableInfo>();
		// Null or empty inputs, or a null target template, return an empty list rather than
		// throwing. A null staticCon does the same below.
		if(null == inputs || 0 == inputs.size() || null == targetTemplate){
			System.out.println("空的数据文件或模版");
			return XFileList;
		}
			//输出xfile数据id
		for(int i = 0; i < inputs.size(); i ++){
			System.out.println("输入的文件数据id为" + inputs.get(i).getData().getId());
			System.out.println("输入的文件模版id为" + inputs.get(i).getTemplate().getId());
		}
		System.out.println("输入的目标文件id为" + targetTemplate.getId());
		if(null == staticCon){
			System.out.println("规则为空值");
			return XFileList;
		}
		//输出所有的规则
		for(int i = 0; i < staticCon.size(); i ++){
			// Each static rule is cast to FieldRelation, so any other Rule type throws
			// ClassCastException before any conversion happens.
			FieldRelation fr = (FieldRelation)staticCon.get(i);
			System.out.println("规则" +(i+1) +"为: " + fr.getTarget() + "=" + fr.getExpress());
		}
		//将datadocument转为datas
		for(int i = 0; null != inputs && i < inputs.size(); i ++){
			Document sampleDoc = inputs.get(i).getTemplate().getDOMModel();
			SampledataInfo sampledata = new SampledataInfo(sampleDoc);
			Document dataDoc = inputs.get(i).getData().getContent();
			FormatXML formatxml = new FormatXML(dataDoc, sampledata);
			TableInfo tableInfo = new TableInfo(inputs.get(i).getTemplate().getId(),
					sampledata.getColumnDefs(), sampledata.getDictionaryMap());
			tableInfo.setDatas(formatxml.getDatas());
			tableList.add(tableInfo);
		}
		//得到输出文件的模版
		Document outsampleDoc = targetTemplate.getDOMModel();
		SampledataInfo outsampledata = new SampledataInfo(outsampleDoc);
		TableInfo outtable = new TableInfo(targetTemplate.getId(), outsampledata.getColumnDefs(),
				outsampledata.getDictionaryMap());
		//将转换后输出的TableInfo中datas填充值
		System.out.println("开始表格之间的转换");
		// Fills outtable's datas in place; they are read back when the documents are generated
		// below.
		TableTransform.transform(tableList, outtable, staticCon, dynamicCon);
		System.out.println("表格之间的转换结束");
		//将转换好的数据按照目标模版进行生成
		ProductXMLbySample productXML = new ProductXMLbySample();
		//读取目标模版
	    XFileTemp xfiltemp = new XFileTemp(targetTemplate.getId(), false);
	    String path = xfiltemp.getWorkPath();
	    String templatefile = new File(path + "/infopath/template.xml").getAbsolutePath();
		Document template = Dom4jUtil.readDocument(templatefile);
		List<Document> documents = productXML.getXML(outtable.getDatas(), outsampledata, template,
				outsampledata.getDictionaryMap());
		XFileList = xfileTransform.transToXFile(documents, targetTemplate);
		System.out.println("转换出"+XFileList.size()+"个表");
		return XFileList;
	}

	public static void main(String[] args) {
	}
}
