/*
 * Flattens an XML data document into a list of row maps, guided by a template and its manifest;
 * the keys are element paths without namespace prefixes. exactIsMulInfo fills mulTable through
 * Util_lbq.exactIsMulsInfo. It also collects into mulList each template element that is flagged
 * "mul" and has children, but has no child flagged "mul". exactDatas then takes the first mulList
 * path, or the root path if the list is empty, and selects the matching nodes in the data
 * document. For each node it builds one row from the node's own non-"mul" fields and those of
 * every ancestor. mulList and datas are only appended to, so running the steps again on one
 * instance adds to the earlier results.
 */
package com.briraria.passsyn.xfile.complextransform;

import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 使用一次必须建立一个新对象
 * 根据模板xml文件，提取出对应的数据信息，输出到Datalist中 
 *
 */
public class ExactDatasByXML {
	
	/**
	 * Maps a prefix-free template xpath to its flag; the value "mul" marks a repeating element.
	 */
	private Map<String, String> mulTable;		//table表，描述模板模拟表情况
	private List<String> mulList;				//最底层的模拟Xpath
	/**
	 * One map per extracted record: the key is a prefix-free leaf path and the value is the leaf's
	 * text.
	 */
	private List<Map<String, String>> datas;	//用于循环导出datas
	
	public List<Map<String, String>> getDatas() {
		return datas;
	}
	public Map<String, String> getMulTable() {
		return mulTable;
	}
	public List<String> getMulList() {
		return mulList;
	}


	public ExactDatasByXML()
	{
		mulTable = new HashMap<String, String>(); 
		mulList = new ArrayList<String>();
		datas = new ArrayList<Map<String, String>>();
	}
	
	public ExactDatasByXML(Document manifestDoc, Document template, Document dataDoc)
	{
		mulTable = new HashMap<String, String>(); 
		mulList = new ArrayList<String>();
		datas = new ArrayList<Map<String, String>>();
		
		// exactIsMulInfo must run first, because exactDatas reads both mulList and mulTable.
		exactIsMulInfo(manifestDoc,template);
	    exactDatas(dataDoc);
	}

	
	/**
	 * 提取对应模板的是否模拟的信息，输出到mulTable中
	 */
	public void exactIsMulInfo(Document manifestDoc, Document template) {	
		List list = template.selectNodes("//*");
		if ((list == null)) {
			return;
		}
		
		// mulTable is replaced here rather than merged with earlier content.
		mulTable = Util_lbq.exactIsMulsInfo(manifestDoc, template);
		
/*		将最底层的模拟xpath信息放在list中*/
		for(int i = 0; i < list.size(); i++){
			Element ele = (Element) list.get(i);
			if(ele != null)
			{
				String xpath = ele.getPath();
				xpath = Dom4jUtil.unPrefixXpath(xpath);
				// Only elements with children can enter mulList; leaves are skipped even when
				// flagged "mul".
				if(ele.elements().size() > 0){
					String value = mulTable.get(xpath);
					if((value != null) && value.equals("mul")){
						boolean flag = true;
/*						判断此节点是否无模拟的子节点*/
						List eleList = ele.elements();
						// A "mul" element counts as lowest only when none of its direct children
						// is "mul"; e.g. if both /a/b and /a/b/c are "mul", only /a/b/c is kept.
						for(int j = 0; j < eleList.size(); j++){
							Element sonele = (Element)eleList.get(j);
							
							String value1 = mulTable.get(Dom4jUtil.unPrefixXpath(sonele.getPath()));
							if((value1 != null) && value1.equals("mul")){
								flag = false;
								break;
							}
						}
						
						if(flag)
						{
							mulList.add(xpath);
						}
					}
				}
				
			}
		}
		
	}
	
	
	/**
	 * 将数据中值为null或"null"的字段替换为空串
	 * @param datas
	 * @return
	 */
	public static List<Map<String, String>> replaceDatas(List<Map<String, String>> datas)
	{
		List<Map<String, String>> datas1 = new ArrayList<Map<String, String>>();
		List<String> keylist = new ArrayList<String>();
		// Null or empty input returns null, not an empty list.
		if((datas == null) || (datas.size() == 0))
		{
			return null;
		}
		// Only the keys of the first row are checked, so keys that appear only in later rows keep
		// their values. The maps are changed in place, and those same maps fill the returned list.
		keylist.addAll(datas.get(0).keySet());
		for(int i = 0; i < datas.size(); i++)
		{
			Map<String, String> data1 = datas.get(i);
			for(int j = 0; j < keylist.size(); j++)
			{
				String key = keylist.get(j);
				if((data1.get(key) == null) || data1.get(key).equals("null"))
				{
					// Removing and then putting simply replaces the value with "".
					data1.remove(key);
					data1.put(key, "");
				}
			}
			datas1.add(data1);
		}
		return datas1;
	}
	
	
	/**
	 * 由根节点数提取出的单条数据，用于记录以后需要输入到数据文件中
	 * 已经在exactIsMulInfo中提取出mul xpath,这除去mul xpath本身，其子孙节点应该放置于同一条记录中
	 * 故在此处要增加判断
	 * @param root
	 * @return
	 */
	private  Map<String, String> exactSingData(Element root){
		if(root == null)
		{
			return null;
		}
		Map<String, String> data = new HashMap<String, String>();
		List list = root.elements();
		for(int i = 0; i < list.size(); i++){
			Element ele = (Element)list.get(i);
			// Children missing from mulTable, or flagged "mul", are skipped, so repeating subtrees
			// stay out of this record. Every other child adds its leaf text, or recurses to add
			// its own leaves.
			if((mulTable.get(Dom4jUtil.unPrefixXpath(ele.getPath())) != null) 
					&& !mulTable.get(Dom4jUtil.unPrefixXpath(ele.getPath())).equals("mul"))
			{
				if(ele.elements().size() == 0){
					data.put(Dom4jUtil.unPrefixXpath(ele.getPath()), ele.getText());
				}
				else{
					data.putAll(exactSingData(ele));
				}
			}
		}
		
		return data;
	}
	
	/**
	 * 提取出最底层的模拟元素
	 * @param doc
	 * @return
	 */
	private String getBottomMUL(Document doc, int i)
	{
		Element root = doc.getRootElement();
		
		int size = mulList.size();
		if(size == 0)
		{
			// With no "mul" element, the whole document is one record read from the root.
			return Dom4jUtil.unPrefixXpath(root.getPath());
		}
		
		// The index counts into mulList; exactDatas only passes 0.
		return mulList.get(i);
		
	}
	
	/**
	 * 将所有的提取的文档数据放置于datas中
	 * @param doc
	 */
	private void exactDatas(Document doc)
	{
		Element root = doc.getRootElement();
		String prefix = root.getNamespacePrefix();
		String buttomMul = getBottomMUL(doc, 0);
		// mulList holds prefix-free paths, so the data root's prefix is added back before the
		// nodes are selected.
		buttomMul = Dom4jUtil.prefixXpath(buttomMul, prefix);
		List list = doc.selectNodes(buttomMul);
		if(list == null){
			return ;
		}
		for(int i = 0; i < list.size(); i++){
			Element ele = (Element) list.get(i);
			Map<String, String> data = new HashMap<String, String>();
			data.putAll(exactSingData(ele));
			// Each ancestor up to the root adds its non-"mul" fields, so every record also carries
			// the values shared by its enclosing elements.
			ele = ele.getParent();
			while(ele != null){
				data.putAll(exactSingData(ele));
				ele = ele.getParent();
			}
			datas.add(data);
		}
	}
	
	/**
	 * Sample run: reads a manifest and a template, builds the "mul" information, then extracts
	 * rows from a data file in the required two-step order.
	 */
	public static void main(String[] args) {
		Map<String, String> data = new HashMap<String, String>();
		data.putAll(data);
		Document manifestDoc = Util_lbq.readDocument("C:/Documents and Settings/sampleuser/桌面/schema/表4_6/manifest.xsf");
		Document template = Util_lbq.readDocument("C:/Documents and Settings/sampleuser/桌面/schema/表4_6/template.xml");
		ExactDatasByXML e = new ExactDatasByXML();

		e.exactIsMulInfo(manifestDoc,template);
		Map<String,String> mtable = e.getMulTable();
	    e.exactDatas(Util_lbq.readDocument("C:/Documents and Settings/sampleuser/桌面/schema/表4_6/Data.xml"));
	    List<Map<String,String>> datas = e.getDatas();
	}
}
