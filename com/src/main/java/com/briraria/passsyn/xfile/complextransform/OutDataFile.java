/*
 * Rebuilds XML data documents from flat row maps, the reverse of ExactDatasByXML, writing one
 * output document per group of rows. outDatasFile loads the "mul" flags into mulTable and collects
 * the template's non-repeating leaf paths as grouping keys. It splits the rows into groups that
 * agree on those keys and calls outDataFile for each group. outDataFile copies the template's
 * leading content and recreates the root with its prefix and namespaces. addunrepeatData then
 * walks the template tree, writing leaf text from the first row and regrouping rows at each "mul"
 * element so that every group gets its own copy of that element. Last, empty elements whose name
 * carried a nil attribute in the template get xsi:nil="true".
 */
package com.briraria.passsyn.xfile.complextransform;

import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class OutDataFile {
	
	/**
	 * Keyed by local element name, not by path, so template elements with the same name share one
	 * entry and the last one found wins.
	 */
	private  Map<String,Attribute> emptyFlagMap;		//记录数据文件中的空标签内容
	private  List<Element> mulList;						//记录模板的模拟元素
	private  Map<String, String> mulTable;		        //table表，描述模板模拟表情况
	
	public Map<String, Attribute> getEmptyFlagMap() {
		return emptyFlagMap;
	}
	public List<Element> getMulList() {
		return mulList;
	}

	public OutDataFile()
	{
		emptyFlagMap = new HashMap<String, Attribute>();
		mulList = new ArrayList<Element>();
		mulTable = new HashMap<String, String>();
	}
	/**
	 * 记录模板中带nil属性的元素
	 * @param tempDoc
	 */
	private  void exactemptyFlag(Document tempDoc)
	{
		List list = tempDoc.selectNodes("//*");
		if (list == null) {
			return;
		}
		
		for(int i = 0; i < list.size(); i++){
			Element ele = (Element)list.get(i);
			//判断是否其存在着空标签
			Attribute nilAtr = ele.attribute("nil");
			if(nilAtr != null){
				emptyFlagMap.put(ele.getName(), nilAtr);
			}
		}
	}
	
	/**
	 * 将emptyFlagMap中的值加到对应导出的节点中
	 * @param targetDoc
	 * @param prefix
	 */
	private void addEmptyFlag(Document targetDoc, String prefix)
	{
		
		Set<String> keySet = emptyFlagMap.keySet();
		List<String> keyList = new ArrayList<String>();
		keyList.addAll(keySet);
		for(int i = 0; i < keyList.size(); i++){
			String name = keyList.get(i);
			// The name is prefixed so the XPath matches elements in the output's namespace.
			if(prefix != null && !prefix.equals("")){
				name = prefix + ":" + name;
			}
			List list = targetDoc.selectNodes("//*/" + name);
			if(list == null){
				break;
			}
			for(int j = 0; j < list.size(); j++){
				Element sonele = (Element)list.get(j);
				// Only elements whose text is empty get xsi:nil="true"; filled elements of the
				// same name keep no flag.
				if(sonele.getText().equals("")){
					sonele.addAttribute("xsi:nil","true");
				}
			}
		}
	}
	
	/**
	 * 提取模板中对分的字段名称，以起在导出数据时进行排除
	 * @param eRoot
	 * @return
	 */
	private  List<String> exactKeyEleName(Element eRoot)
	{
		List<String> nameList = new ArrayList<String>();
		List eleList = eRoot.elements();
		if(eleList == null){
			return nameList;
		}
		for(int i = 0; i < eleList.size(); i++){
			Element sonEle = (Element)eleList.get(i);
			String value = mulTable.get(Dom4jUtil.unPrefixXpath(sonEle.getPath()));
			// Recursion stops at "mul" children, so only the leaves of this level are listed; e.g.
			// a root with leaf /r/a and repeating /r/items gives [/r/a].
			if((value != null) && value.equals("mul"))
			{
				continue;
			}
			//当为仅次于模拟的子节点时，即直属叶节点
			if(sonEle.elements().size() == 0){
			    nameList.add(Dom4jUtil.unPrefixXpath(sonEle.getPath()));
			}
			else{
				nameList.addAll(exactKeyEleName(sonEle));
			}
		}
		return nameList;
	}
	
	/**
	 * 将输入的datalist按照keys中各个数据进行分类，分类返回
	 * @param keys
	 * @param rdatas
	 * @return
	 */
	private  List<List<Map<String, String>>> exactTable(List<String> keys, List<Map<String, String>> rdatas)
	{
		List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
		if(rdatas == null){
			return null;
		}
		datas.addAll(rdatas);
		List<List<Map<String, String>>> tablesdata =  new ArrayList<List<Map<String,String>>>();
		
		// Without keys, all rows form one group.
		if((keys == null) || (keys.size() == 0))
		{
			tablesdata.add(datas);
			return tablesdata;
		}
		List<String> keyList = new ArrayList<String>();
		keyList.addAll(datas.get(0).keySet());
		
		// Greedy grouping: the first remaining row seeds a group, every later row matching it
		// moves in, and this repeats until no rows remain. Groups appear in the order of their
		// seed rows.
		while(datas.size() > 0)
		{
			List<Map<String, String>> tDatas = new ArrayList<Map<String, String>>();
			Map<String,String> data = datas.get(0);
			tDatas.add(data);
			datas.remove(0);
			for(int i = 0; (datas.size() != 0) && (i < datas.size());)
			{
				Map<String,String> data1 = datas.get(i);
				boolean flag = true;
				for(int j = 0; j < keys.size(); j++)
				{
					String key = keys.get(j);
					String value1 = data.get(key);
					String value2 = data1.get(key);
					// A key that is null in either row is ignored; e.g. seed {a:1,b:2} takes row
					// {a:1} but not row {a:1,b:3}.
					if((value1 == null) || (value2 == null))
					{
						continue;
					}
					if(!value1.equals(value2))
					{
						flag = false;
						break;
					}
					
				}
				if(flag)
				{
					tDatas.add(data1);
					datas.remove(i);
					// Stepping back and then forward keeps the index on the row that slid into the
					// removed slot.
					i--;
				}
				i++;
			}
			tablesdata.add(tDatas);
		}
		return tablesdata;
	}
	
	/**
	 * 提取数据文件的头部
	 * @param temDoc
	 * @return
	 */
	private static Document begDataHead(Document temDoc)
	{
		Document targetDoc = Dom4jUtil.createDocument();
		List contentList = new ArrayList();
		contentList.addAll(temDoc.content());
		// Copies every top-level node of the template except the last one; outDataFile then adds a
		// new root.
		contentList = contentList.subList(0, contentList.size() - 1);
		targetDoc.content().addAll(contentList);
		contentList.clear();
		
		return targetDoc;
	}
	
	private static List<Namespace> getNamespaces(Element root){
		List<Namespace> nsList = new ArrayList<Namespace>();
		try
		{
			List list = root.content();
			for(int i = 0; i < list.size(); i++){
				// Each content node is cast to Namespace; the first node of another kind throws,
				// and the catch returns the namespaces gathered up to that point.
				Namespace ns = (Namespace) list.get(i);
				nsList.add(ns);
			}
			return nsList;
		}
		catch(Exception e){
			return nsList;
		}
	}
	
	/**
	 * 根据模板template、数据datas，导出数据文件。
	 * 返回的数值为导出的数据文件
	 * @param temDoc
	 * @param datas
	 * @return
	 */
	public List<Document> outDatasFile(Document temDoc, Document manDoc, List<Map<String, String>> datas)
	{
		List<Document> targets = new ArrayList<Document>();
		// Null or empty data gives an empty list.
		if((datas == null) || (datas.size() == 0))
		{
			return targets;
		}

		// mulTable must be loaded before exactKeyEleName, exactTable and addunrepeatData read it.
		mulTable = Util_lbq.exactIsMulsInfo(manDoc, temDoc);
		Element eRoot = temDoc.getRootElement();
		// The grouping keys are the leaf paths outside every "mul" subtree, so each output
		// document holds one set of those top-level values.
		List<String> keys = exactKeyEleName(eRoot);
		List<List<Map<String, String>>> tablesdata = exactTable(keys, datas);
		if(tablesdata == null)
		{
			return null;
		}
		for(int i = 0; i < tablesdata.size(); i++)
		{
			List<Map<String, String>> datas1 = tablesdata.get(i);
			Document target = outDataFile(temDoc,manDoc,datas1);
			targets.add(target);
		}
		return targets;
	}
	
	/**
	 * 导出datas的相应的id表中的单条信息进行导出
	 * @param tempEle 模板节点
	 * @param ele 导出文档中节点
	 * @param datas 导出数据的对应信息
	 */
	private void addunrepeatData(Element ele, List<Map<String, String>> datas, Element tempEle, String prefix)
	{
		// Non-repeating leaves take their values from the first row of the group.
		Map<String, String> data = datas.get(0);
		List sonList = tempEle.elements();
		for(int i = 0; i < sonList.size(); i++)
		{
			Element sonEle = (Element)sonList.get(i);
			// An element is created for every template child, in template order, even when no data
			// exists, which leaves an empty element.
			Element newsonE = ele.addElement(Util_lbq.addPrefix(sonEle.getName(), prefix));
			 //当为仅次于模拟的子节点时，直接输入
            if (sonEle.elements().size() == 0)
            {
                //库中为空值的字段没有值，留空元素
                String dataText = data.get(Dom4jUtil.unPrefixXpath(sonEle.getPath()));
                if (dataText != null)
                {
                    newsonE.setText(dataText);
                }
            }	
            //不为模拟的子节点，递归
            else
            {

            	// A non-leaf child needs an entry in mulTable. When flagged "mul", the rows are
            	// regrouped by that element's own leaf keys: the first group fills newsonE and
            	// each further group gets a new sibling copy. E.g. rows whose item name is x, y, x
            	// yield two item elements, the first built from both x rows.
            	if (mulTable.get(Dom4jUtil.unPrefixXpath(sonEle.getPath())).equals("mul"))
        		{
        			//如果为模拟的子节点时
        			List<List<Map<String, String>>> tabledata = exactTable(exactKeyEleName(sonEle), datas);
        			List<Map<String, String>> sondatas = tabledata.get(0);
        			addunrepeatData(newsonE, sondatas, sonEle, prefix);
        			for(int j = 1; j < tabledata.size(); j++)
        			{
        				sondatas = tabledata.get(j);
        				Element newsonE1 = ele.addElement(Util_lbq.addPrefix(sonEle.getName(), prefix));
        				addunrepeatData(newsonE1, sondatas, sonEle, prefix);
        			}
        		}
            	else
            	{
            		// A non-repeating container passes the same rows down unchanged.
            		addunrepeatData(newsonE, datas, sonEle, prefix);
            	}
            }
		}
	}
	
	/**
	 * 更具提取数据datas、模拟模板temDoc,导出数据文件。
	 * @param temDoc
	 * @param datas
	 * @return
	 */
	private Document outDataFile(Document temDoc, Document manDoc, List<Map<String, String>> datas)
	{	
		Document targetDoc = begDataHead(temDoc);
		Element eRoot = temDoc.getRootElement();
		Element targetRoot = null;
		
		//添加命名空间前缀
		String prefix = eRoot.getNamespacePrefix();
		// With a namespace prefix, the new root takes the qualified name.
		if((prefix != null) && !prefix.equals(""))
		{
			targetRoot = targetDoc.addElement(prefix + ":" + eRoot.getName());
		}
		else{
			targetRoot = targetDoc.addElement(eRoot.getName());
		}
		//导入命名空间
		targetRoot.content().addAll(getNamespaces(eRoot));
		List<Map<String, String>> noRepeatDatas = new ArrayList<Map<String, String>>();
		
		// The tree is built before the nil pass, so addEmptyFlag sees the filled elements.
		addunrepeatData(targetRoot, datas, eRoot, prefix);
		
		//此时已经记录了打印导出数据输出文档时，应该输出的信息
		exactemptyFlag(temDoc);
		addEmptyFlag(targetDoc, prefix);
		
		return targetDoc;
	}
	
	/**
	 * Sample run: extracts rows, replaces one field in the first row, exports the documents and
	 * writes each one to a file named by its index.
	 */
	public static void main(String[] args) {
		Map<String, String> data = new HashMap<String, String>();
		data.putAll(data);
		Document manifestDoc = Util_lbq.readDocument("C:/Documents and Settings/sampleuser/桌面/schema/表4_6/manifest.xsf");
		Document template = Util_lbq.readDocument("C:/Documents and Settings/sampleuser/桌面/schema/表4_6/template.xml");
		ExactDatasByXML e = new ExactDatasByXML(manifestDoc, template, Util_lbq.readDocument("C:/Documents and Settings/sampleuser/桌面/schema/表4_6/Data.xml"));

		List<Map<String,String>> datas = e.getDatas();
		Map<String,String> map = datas.get(0);
		map.remove("/quotation/填表日期");
		map.put("/quotation/填表日期", "2009-01-17");
		
		OutDataFile o = new OutDataFile();
		List<Document> docs = o.outDatasFile(template, manifestDoc, datas);
		for(int i = 0; i < docs.size(); i++){
			Dom4jUtil.writerXML(docs.get(i),"E:/" + i + ".xml");
		}
	}
}
