/*
 * Converts a list of XFile inputs into XFiles that follow a target template. For each input, data
 * rows are pulled from its content using the InfoPath manifest.xsf and template.xml under the
 * template's work path, and packed into a TableInfo with the template's column definitions.
 * TableTransform.transform merges these tables into one output table built from the target
 * template, applying the given rules. The output rows are written to Documents, and each Document
 * is wrapped as an XFile.
 */
package com.briraria.passsyn.xfile.complextransform;

import com.briraria.passsyn.xfile.Condition;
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
	
	/**
	 * 将Docuemnt数据集合转换为XFile数组
	 * @param documents Document数组
	 * @param template 转换后文档的模板
	 * @return XFile数组
	 */
	private List<XFile> transToXFile(List<Document> documents,XFileTemp template)
	{
		List<XFile> xfiles=new ArrayList<XFile>();
		DOMWriter writer=new DOMWriter();
		for(int i=0;i<documents.size();i++)
		{
			Document doc=documents.get(i);
			XFileData data=new XFileData(template);
			try {
				// A failure here is only printed. The XFile is still built and added, so the
				// output keeps one entry per Document.
				data.setContent(doc);
			} catch (Exception e) {
				e.printStackTrace();
			}
			XFile xfile=new XFile(template,data);
			xfiles.add(xfile);
		}
		return xfiles;
	}
	
	/**
	 * Returns an empty list without transforming when the inputs are null or empty, the target
	 * template is null, or staticCon is null. Otherwise the list holds one XFile per Document
	 * produced by OutDataFile.
	 */
	public static List<XFile> transform(List<XFile> inputs,XFileTemp targetTemplate,List<Rule>staticCon,List<Condition> dynamicCon)
	{
		XFileTransform xfileTransform=new XFileTransform();
		List<XFile> XFileList=new ArrayList<XFile>();
		List<TableInfo> tableList=new ArrayList<TableInfo>();
		if (inputs==null||inputs.size()==0||targetTemplate==null)
		{
			System.out.println("空的数据文件或模版");
			return XFileList;
		}else
		{
			for(int i=0;i<inputs.size();i++)
			{
				System.out.println("输入的文件数据id为"+inputs.get(i).getData().getId());
				System.out.println("输入的文件模版id为"+inputs.get(i).getTemplate().getId());
			}
			System.out.println("输入的目标文件id为"+targetTemplate.getId());
			if (staticCon==null)
			{
				System.out.println("规则为空值");
				return XFileList;
			}
			else
			{
				for (int i=0;i<staticCon.size();i++)
				{
					// Each rule must be a FieldRelation for this cast to succeed. Any other Rule
					// type throws ClassCastException while the rules are logged.
					FieldRelation fr=(FieldRelation)staticCon.get(i);
					System.out.println("规则"+(i+1)+"为: "+fr.getTarget()+"="+fr.getExpress());
				}
			}
		}
				
		for (int i=0;inputs!=null&&i<inputs.size();i++)
		{
			XFile xf=inputs.get(i);
			
			
			//get template from xfile
			XFileTemp xft=xf.getTemplate();
			
			//get data from xfile
			XFileData xfd=xf.getData();
				
			Document sampleDoc=xft.getDOMModel();
			SampledataInfo sampledata=new SampledataInfo(sampleDoc);
			Document dataDoc=xfd.getContent();
			
			Document manifestDoc=Dom4jUtil.readDocument(xft.getWorkPath()+"/infopath/manifest.xsf");
			Document tempDoc=Dom4jUtil.readDocument(xft.getWorkPath()+"/infopath/template.xml");
			//对datadoc的数据进行预处理
			ExactDatasByXML ed=new ExactDatasByXML(manifestDoc,tempDoc,dataDoc);
			
			
			//create table from template and datafile
			TableInfo tableInfo=new TableInfo(xft.getId(),sampledata.getColumnDefs(),sampledata.getDictionaryMap());
			// Column definitions and the dictionary map come from the template's DOM model, while
			// the data rows come from the input's own content.
			tableInfo.setDatas(ed.getDatas());
			
			tableList.add(tableInfo);
		}
		
		Document outsampleDoc=targetTemplate.getDOMModel();
		SampledataInfo outsampledata=new SampledataInfo(outsampleDoc);
		
		// The output table starts with only the target's column definitions.
		// TableTransform.transform fills it in place, and its getElEdatas rows feed outDatasFile
		// below.
		TableInfo outtable=new TableInfo(targetTemplate.getId(),outsampledata.getColumnDefs(),outsampledata.getDictionaryMap());
		
		System.out.println("开始表格之间的转换");
		
		//转换成一张表，这里输入的是表的集合，输出是表
		TableTransform.transform(tableList, outtable,staticCon,dynamicCon);
		
		System.out.println("表格之间的转换结束");
		
		
		OutDataFile odf=new OutDataFile();
		// template.xml is read through a new XFileTemp built from the target id and false, while
		// manifest.xsf comes from targetTemplate's own work path.
		String templatefile=new File(new XFileTemp(targetTemplate.getId(),false).getWorkPath()+"/infopath/template.xml").getAbsolutePath();
		Document temDoc=Dom4jUtil.readDocument(templatefile);
		Document manDoc=Dom4jUtil.readDocument(targetTemplate.getWorkPath()+"/infopath/manifest.xsf");
		
		
		
		//输出按模板xpath取值，传入按xpath键的数据行
		List<Document> documents=odf.outDatasFile(temDoc,manDoc,outtable.getElEdatas());
		XFileList=xfileTransform.transToXFile(documents, targetTemplate);
		System.out.println("转换出"+XFileList.size()+"个表");
		
		return XFileList;
	}
	
	
	
	
	public static void main(String[] args) {

	}

}
