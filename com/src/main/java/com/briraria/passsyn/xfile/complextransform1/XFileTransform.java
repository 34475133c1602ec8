/*
 * Turns a list of input XFiles into XFiles of a target template by one of three routes. A single
 * input already on the target template is split by LeachTableInfo.leachXFileInfo using the dynamic
 * conditions. Several inputs, all on the target template, are merged by LeachTableInfo.uniteXFile.
 * Otherwise each input becomes a TableInfo, TableTransform.transform fills an output TableInfo
 * from those tables using the static rules, and OutDataFile renders its rows into Documents that
 * transToXFile wraps. The static rules are cleaned and formatted once at the start, before any
 * route is chosen.
 */
package com.briraria.passsyn.xfile.complextransform1;

import com.briraria.passsyn.xfile.Condition;
import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.FieldRelation;
import com.briraria.passsyn.xfile.Rule;
import com.briraria.passsyn.xfile.XFile;
import com.briraria.passsyn.xfile.XFileData;
import com.briraria.passsyn.xfile.XFileTemp;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.io.DOMWriter;

/**
 * 将生成的Document转换成XFile
 * 如果符合条件还会进行多文件转换
 */
public class XFileTransform {
	/**
	 * 转换生成的文件
	 * @param documents			输入的文件
	 * @param outTemplate		输出的模板
	 * @return					输出的文件
	 */
	private List<XFile> transToXFile(List<Document> documents, XFileTemp outTemplate) {
		// Each Document becomes one XFile on outTemplate, in input order. If setContent throws,
		// the trace is printed and the XFile is still added, so the result always has
		// documents.size() entries.
		List<XFile> xfiles = new ArrayList<XFile>();
		DOMWriter writer = new DOMWriter();
		// 多文件转换
		for (int i = 0; i < documents.size(); i++) {
			org.dom4j.Document doc = documents.get(i);
			XFileData data = new XFileData(outTemplate);
			try {
				data.setContent(doc);
			} catch (Exception e) {
				e.printStackTrace();
			}
			XFile xfile = new XFile(outTemplate,data);
			xfiles.add(xfile);
		}
		return xfiles;
	}
	
	/**
	 * 多文件转换
	 * @param inputs			输入的文件
	 * @param targetTemplate	整个转换的最终目的模板
	 * @param staticCon			静态规则（全局规则）
	 * @param dynamicCon		动态规则
	 * @return					输出的文件集
	 */
	@SuppressWarnings("unchecked")
	public static List<XFile> transform(List<XFile> inputs,
			XFileTemp targetTemplate,
			List<Rule> staticCon,
			List<Condition> dynamicCon) {
		System.out.println("Enter XFileTransform.transform()");
		
		XFileTransform xfileTransform = new XFileTransform();
		List<XFile> XFileList = new ArrayList<XFile>();
		// 存储各个表格的数据结构
		List<TableInfo> tableList = new ArrayList<TableInfo>();
		// Null means no usable input, unlike the empty list returned further down when there are
		// no static rules.
		if (inputs == null ||inputs.size() == 0 || targetTemplate == null) {
			// 没有输入
			System.out.println("空的数据文件或模版");
			return null;
		}
		
		for(int i = 0;i<inputs.size();i++){
			System.out.println("输入的文件数据id为"+inputs.get(i).getData().getId());
			System.out.println("输入的文件模版id为"+inputs.get(i).getTemplate().getId());
		}
		System.out.println("输入的目标文件id为"+targetTemplate.getId());
		
		// 去掉左边或右边为空的全局规则
		staticCon = discardEmptyRule(staticCon);
		// 对全局规则格式化
		staticCon = Util_lbq.disposeRule(staticCon);
		// 对动态规则的表达式格式化
		dynamicCon = Util_lbq.diposeDynamicCon(dynamicCon);
		// 当且仅当一个文件进行转换,并且目标模板与其相同时
		// 分解该文件中的表
		XFile xfile = inputs.get(0);
		// 开始分解表单
		if(xfile.getTemplate().getId().equals(targetTemplate.getId()) && inputs.size() == 1){
			// Split route: taken only for exactly one input whose template id equals the target's.
			// Its result is returned as is, without the rule-driven table transform.
			System.out.println("开始分解表单");
			XFileList =  LeachTableInfo.leachXFileInfo(xfile,dynamicCon);
			System.out.println("分解完成");
			return XFileList;
		}

		// flag stays true only if every input's template id equals the target id. An exception
		// while reading an id counts as a mismatch.
		boolean flag = true;
		String tid = targetTemplate.getId();
		for(int i = 0;i < inputs.size();i++){
			try {
				if(!inputs.get(i).getTemplate().getId().equals(tid)){
					flag = false;
					break;
				}
			} catch (Exception e) {
				flag = false;
				break;
			}
		}
		// 开始合并表单
		if(flag){	
			System.out.println("开始合并表单");
			List<Document> documents = new ArrayList<Document>();
			for(int i= 0;i<inputs.size();i++){
				documents.add(inputs.get(i).getData().getContent());
			}
			return LeachTableInfo.uniteXFile(documents, targetTemplate);
		}
		
		// 没有自动规则
		if(staticCon == null) {
			// Without static rules the table route cannot run, so an empty list, not null, is
			// returned.
			System.out.println("规则为空值");
			return XFileList;
		}
		for(int i =0;i<staticCon.size();i++) {
			// Every rule must be a FieldRelation, since the cast throws otherwise. isWantToTrans
			// and discardEmptyRule make the same cast.
			FieldRelation fr = (FieldRelation)staticCon.get(i);
			System.out.println("规则" + (i+1) + "为: " + fr.getTarget() + "=" + fr.getExpress());
		}
		// 分解每个表
		for(int i = 0; inputs != null && i < inputs.size(); i++) {
			XFile xf = inputs.get(i);
			XFileTemp xft = xf.getTemplate();
			XFileData xfd = xf.getData();
			
			// The template's DOM model supplies both the column definitions and the sample
			// document for MulsDispose. The manifest.xsf and template.xml files are read from the
			// template's work path.
			Document sampleDoc = xft.getDOMModel();
			SampledataInfo sampledata = new SampledataInfo(sampleDoc);
			
			Document dataDoc = xfd.getContent();
			
			System.out.println(xft.getWorkPath() + "/infopath/manifest.xsf");
			Document manifestDoc = Dom4jUtil.readDocument(xft.getWorkPath() + "/infopath/manifest.xsf");
			
			System.out.println(xft.getWorkPath() + "/infopath/template.xml");
			Document tempDoc = Dom4jUtil.readDocument(xft.getWorkPath() + "/infopath/template.xml");
			
			ExactDatasByXML ed = new MulsDispose().dispose(manifestDoc, tempDoc, dataDoc,
					sampleDoc, staticCon,xft.getId());
			// ed 存储的是原始的表格数据
			// 表格的数据信息
			TableInfo tableInfo = new TableInfo(xft.getId(),sampledata.getColumnDefs());
			// 原始的数据信息放入表格信息中
			tableInfo.setDatas(ed.getDatas());
			// 表格添加
			tableList.add(tableInfo);
		}
		// The output table starts with the target template's columns and no rows.
		// TableTransform.transform fills it in place, and its rows are what OutDataFile renders.
		Document outsampleDoc = targetTemplate.getDOMModel();
		SampledataInfo outsampledata = new SampledataInfo(outsampleDoc);
		TableInfo outtable = new TableInfo(targetTemplate.getId(),
				outsampledata.getColumnDefs());
		// 分解结束
		// 是否有需要合并的表格
		List<String> sourceid = new ArrayList<String>();
		for(int i=0;i < inputs.size();i++){
			XFile xf;
			String id;
			xf = inputs.get(i);
			id = xf.getTemplate().getId();
			sourceid.add(id);
		}
		// Null here means no static rule maps these source templates onto the target.
		if(!isWantToTrans(sourceid, targetTemplate.getId(), staticCon)){
			return null;
			// 没有合适的数据转换为该文件
		}
		// 开始进行表格之间的转换
		System.out.println("开始表格之间的转换");
		// 进行表格转换
		TableTransform.transform(tableList, outtable, staticCon, dynamicCon);
		System.out.println("表格之间的转换结束");
		// 输出文件
		OutDataFile odf = new OutDataFile();
		String templatefile = new File(new XFileTemp(
				targetTemplate.getId(), false).getWorkPath()
				+ "/infopath/template.xml").getAbsolutePath();
		System.out.println(templatefile);
		Document temDoc = Dom4jUtil.readDocument(templatefile);
		Document manDoc = Dom4jUtil
				.readDocument(targetTemplate.getWorkPath()
						+ "/infopath/manifest.xsf");
		Document model = targetTemplate.getDOMModel();
		List<Document> documents = odf.outDatasFile(temDoc, manDoc,model, 
				outtable.getDatas());
		// 表格转换成xfile
		XFileList = xfileTransform.transToXFile(documents, targetTemplate);
		System.out.println("转换出" + XFileList.size() + "个表");
		return XFileList;
	}
	
	/**
	 * 原始表单是否需要转换  
	 * @param sourceid			原始表单
	 * @param targetid			最终结果表单
	 * @param staticCon			全局规则
	 * @return					判断结果
	 */
	public static boolean isWantToTrans(List<String> sourceid,
			String targetid, 
			List<Rule> staticCon) {
		// Returns true at the first qualifying rule: every id on its right side is in sourceid,
		// and its left side yields exactly one id, equal to targetid. flag is reset per rule, so a
		// non-empty list with no qualifying rule gives false, while an empty list gives true
		// because the loop never runs. Example: sources [A, B, C] and target T; right ids {A, B}
		// with left ids {T} qualify, but left ids {T, U} do not.
		boolean flag = true;
		for(int i = 0; i < staticCon.size(); i++) {
			flag = true;
			FieldRelation fr = (FieldRelation)staticCon.get(i);
			String target = fr.getTarget();
			String express = fr.getExpress();
			List<String> targetFields = getTargetField(target);
			List<String> expressFields = getTargetField(express);
			// 右边规则的匹配
			// 如果不存在、返回false
			for (int j = 0; j < expressFields.size();j++) {
				String ts = expressFields.get(j);
				if(!sourceid.contains(ts)){
					flag = false;
					break;
				}
			}
			if(!flag) {
				continue;
			}
			if(targetFields.size() != 1 || !(targetFields.get(0)).equals(targetid))
				flag = false;
			if(flag){
				break;
			}
		}
		return flag;
	}
	
	/**
	 * 获取表达式中的文件id
	 * @param target
	 * @return 文件list
	 */
	private static List<String> getTargetField(String target) {
		// One id is taken per ':' found: Util_lbq.upSubString reads it from the current remainder,
		// which is then cut just after that colon. The HashSet drops repeats, so list order is not
		// defined. A string without ':' gives an empty list.
		int index = target.indexOf(':');
		Set<String> fields = new HashSet<String>();
		while(index != -1) {
			String field = Util_lbq.upSubString(':', target);
			fields.add(field);
			target = target.substring(index + 1);
			index = target.indexOf(':');
		}
		List<String> fs = new ArrayList<String>();
		fs.addAll(fields);
		return fs;
	}
	
	/**
	 * 去掉空的冗余的规则
	 * @param srcautoRule
	 * @return
	 */
	private static List<Rule> discardEmptyRule(List<Rule> srcautoRule) {
		// A null list stays null so transform can still report missing rules. Otherwise a new list
		// keeps, in order, only rules whose target and express are both non-null and non-empty.
		if(srcautoRule == null) {
			return null;
		}
		List<Rule> autoRule = new ArrayList<Rule>();
		for(int i = 0; i < srcautoRule.size(); i++) {
			FieldRelation fr = (FieldRelation)srcautoRule.get(i);
			if(fr.getExpress() != null && !fr.getExpress().equals("")) {
				if(fr.getTarget() != null && !fr.getTarget().equals("")) {
					autoRule.add(fr);
				}
			}
		}
		return autoRule;
	}
	
	public static void main(String[] args) {
	}
}
