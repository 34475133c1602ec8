/*
 * Flattens matching elements of an XML document into a list of maps. The constructor selects
 * elements with the sample's last xpath, adding the root's namespace prefix when the xpath has
 * none, and calls extractData on each one; every call appends one map, which getDatas returns in
 * selection order.
 */
package com.briraria.passsyn.xfile.transform3;

import com.briraria.passsyn.xfile.Dom4jUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class FormatXML {
	/**
	 * One map per selected element, keyed by the dictionary value of each field's unprefixed path.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String,String>>();
	
	public List<Map<String, String>> getDatas() {
		return datas;
	}

	// 提取子元素和父元素的元素
	public void extractData(Element element,Map<String, String> dictionaryMap){
		Map<String, String> dataMap = new HashMap<String, String>();
		// Every direct child contributes its text, whether or not it has children of its own.
		List list = element.elements();
		Element sonele = null;
		for(int i = 0;list != null && i < list.size();i++){
			sonele = (Element) list.get(i);
			String xpath = sonele.getPath();
			xpath = dictionaryMap.get(Dom4jUtil.unPrefixXpath(xpath));
			dataMap.put(xpath, sonele.getText());
		}
		
		// Walking up to the top, only leaf children of each ancestor are added, so shared parent
		// fields repeat in every row. put overwrites, so a key met again higher up takes the
		// ancestor's value, and any paths missing from the dictionary share the null key.
		Element ele = element.getParent(); 
	
		while(ele != null){
			List sonlist = ele.elements();
			for(int i = 0;sonlist != null && i < sonlist.size();i++){
				sonele = (Element) sonlist.get(i);
				if(sonele.elements() == null || sonele.elements().size() == 0){
					String xpath = sonele.getPath();
					xpath = dictionaryMap.get(Dom4jUtil.unPrefixXpath(xpath));
					dataMap.put(xpath, sonele.getText());
				}
			}
			ele = ele.getParent();
		}
		datas.add(dataMap);
	}
	
	public FormatXML(Document document,SampledataInfo sample){
		List list = null;
		Element element = null;

		// 按样例的xpath选取元素
		if(Dom4jUtil.hasPrefix(sample.getLastXpath())){
			list = document.selectNodes(sample.getLastXpath());
		}else{
			list = document.selectNodes(Dom4jUtil.prefixXpath(sample.getLastXpath(),document.getRootElement().getNamespacePrefix()) );
		}
		Map<String, String> dictionaryMap = sample.getDictionaryMap();
		for(int i = 0;i < list.size();i++){
			element = (Element) list.get(i);
			extractData(element,dictionaryMap);
		}
		
	}
	public static void main(String[] args) {
		String filename = "C:/Documents and Settings/devuser/桌面/schema/表4_3/DATA.xml";
		String samplefile = "C:/Documents and Settings/devuser/桌面/schema/表4_3/sampledata.xml";
		Document document = Util_lbq.readDocument(filename);
		Document sampledocument = Util_lbq.readDocument(samplefile);
		SampledataInfo sample = new SampledataInfo(sampledocument);
		FormatXML formatxml = new FormatXML(document,sample);
	}

}
