/*
 * Rebuilds template-shaped XML documents from flat data rows. getXML splits the rows into groups
 * with sampleXML and passes each group to productXMLDocument, which builds an unprefixed document
 * shaped by the sample's ElementTree. standardDoc then copies it under the template's namespace
 * prefix with productbyTree, adds the template's leading processing instructions and namespaces
 * plus a manifest href, and copies template attributes onto empty elements. The dictionary map
 * links unprefixed element paths to row keys throughout.
 */
package com.briraria.passsyn.xfile.transform3;

import com.briraria.passsyn.xfile.complextransform1.ElementTree;
import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.XFileTemp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.tree.DefaultProcessingInstruction;

public class ProductXMLbySample {
	

	/**
	 * Groups rows so that each group becomes one document, using as keys the row keys of the
	 * root's leaf children.
	 */
	private List<List<Map<String, String>>> sampleXML(
			List<Map<String, String>> datas, List<ElementTree> topdata,
			Map<String, String> dictionaryMap) {
		List<List<Map<String, String>>> xmlsdata = new ArrayList<List<Map<String, String>>>();
		List<Map<String, String>> replacer = new ArrayList<Map<String, String>>();
		replacer.addAll(datas);
		List<Map<String, String>> indatas = new ArrayList<Map<String, String>>();

		List<String> topNames = new ArrayList<String>();
		List<Map<String, String>> unitdatas = null;
		Map<String, String> unitdata = null;
		Map<String, String> nextUnit = null;
		boolean flag = false;
		// 以末级名称为键建立dictionaryMap的索引
		Map<String, String> dic = new HashMap<String, String>();
		String[] dicStrings = dictionaryMap.keySet().toArray(new String[0]);
		// If two dictionary paths share a last name, the one seen later in key iteration wins.
		for (int i = 0; i < dicStrings.length; i++) {
			String s = dicStrings[i];
			dic.put(Dom4jUtil.getLastName(s), s);
		}

		// Children are matched to dictionary paths by element name; only children whose getSon()
		// is null become top names, so a child with an empty son list is left out.
		for (int i = 0; i < topdata.size(); i++) {
			String s = dic.get(topdata.get(i).getName());
			s = dictionaryMap.get(s);
			if (topdata.get(i).getSon() == null) {
				topNames.add(s);
			}
		}

		// Each pass takes the first remaining row as head and pulls in every row that agrees with
		// it on each top name; a head without a value for a name accepts any value there. For
		// example, with top name dept, rows {dept:A},{dept:B},{dept:A} give groups [row1,row3] and
		// [row2].
		while (replacer.size() != 0 && topNames.size() != 0) {
			indatas.addAll(replacer);
			unitdatas = new ArrayList<Map<String, String>>();
			unitdata = replacer.get(0);
			unitdatas.add(unitdata);

			// remove works by map equality, so two identical rows each remove one equal copy and
			// end up in the same group.
			indatas.remove(unitdata);

			int i = 1;
			while (i < replacer.size()) {
				nextUnit = replacer.get(i);
				flag = true;
				for (int j = 0; j < topNames.size(); j++) {
					// 在数据数组中还未进行过数据填充成为xml的数据没有topNames中的数据或者有，但是与unitdata中topNames中其中一项不同
					if (unitdata.get(topNames.get(j)) != null
							&& !unitdata.get(topNames.get(j)).equals(
									nextUnit.get(topNames.get(j)))) {
						flag = false;
						break;
					}
				}
				if (flag) {
					unitdatas.add(nextUnit);
					indatas.remove(nextUnit);

				}
				i++;
			}

			if (topNames.size() != 0) {
				xmlsdata.add(unitdatas);
			}
			replacer.clear();
			replacer.addAll(indatas);
			indatas.clear();

		}
		// With no top names the loop never runs and all rows form one group; with no rows but some
		// top names, no group and hence no document results.
		if (topNames.size() == 0) {
			xmlsdata.add(datas);
			return xmlsdata;
		}
		return xmlsdata;
	}

	// xpath的前缀是不考虑的
	private void productbyTree(List list, Element element, ElementTree eleTree,
			String prefix) {
		List<ElementTree> toplist = new ArrayList<ElementTree>();
		List<ElementTree> midlist = new ArrayList<ElementTree>();
		List<ElementTree> buttomlist = new ArrayList<ElementTree>();
		boolean topOrNot = true;
		for (int i = 0; i < eleTree.getSon().size(); i++) {
			ElementTree son = eleTree.getSon().get(i);
			if (son.getSon() == null || son.getSon().size() == 0) { // 是叶子
				if (topOrNot) {
					toplist.add(son);
				}
			}
			if (son.getSon() != null && son.getSon().size() > 0) {
				topOrNot = false; // 出现第一个非叶子元素，其后面的都不是
				midlist.add(son);
			}
			if ((son.getSon() == null || son.getSon().size() == 0)
					&& !topOrNot) { // 是叶子且前面已有中间元素
				buttomlist.add(son);
			}
		}
		for (int i = 0; i < toplist.size(); i++) {
			ElementTree topson = toplist.get(i);
			for (int j = 0; j < list.size(); j++) {
				Element ele = (Element) list.get(j);

				if (topson.getName().equals(ele.getName())) {
					// Output names get the template prefix, while matching against the source uses
					// bare names.
					Element sonEle = element.addElement(Dom4jUtil
							.prefixElement(topson.getName(), prefix));
					sonEle.setText(ele.getText());
				}
			}
		}
		for (int i = 0; i < midlist.size(); i++) {
			ElementTree midson = midlist.get(i);
			for (int j = 0; j < list.size(); j++) {
				Element ele = (Element) list.get(j);
				if (midson.getName().equals(ele.getName())) {
					Element sonEle = element.addElement(Dom4jUtil
							.prefixElement(midson.getName(), prefix));
					productbyTree(ele.elements(), sonEle, midson, prefix);
				}
			}
		}

		for (int i = 0; i < buttomlist.size(); i++) {
			ElementTree buttomson = buttomlist.get(i);
			for (int j = 0; j < list.size(); j++) {
				Element ele = (Element) list.get(j);
				if (buttomson.getName().equals(ele.getName())) {
					Element sonEle = element.addElement(Dom4jUtil
							.prefixElement(buttomson.getName(), prefix));
					sonEle.setText(ele.getText());
				}
			}
		}
	}

	/**
	 * Produces the finished document for one group, shaped by eleTree and carrying the template's
	 * prefix, processing instructions, namespaces and attributes.
	 */
	private Document standardDoc(Document document, ElementTree eleTree,
			Document template, String id) {
		Document doc = DocumentHelper.createDocument();

		List<DefaultProcessingInstruction> dpi = new ArrayList<DefaultProcessingInstruction>();
		// Only leading processing instructions are taken; the first node that is not a
		// DefaultProcessingInstruction fails the cast and ends the scan.
		for (int i = 0; template.content() != null
				&& i < template.content().size(); i++) {

			try {
				DefaultProcessingInstruction def = (DefaultProcessingInstruction) template
						.content().get(i);
				dpi.add(def);
			} catch (Exception e) {
				break;
			}
		}

		List content = doc.content();
		for (int i = 0; i < dpi.size(); i++) {
			// Each instruction is recreated with the same target and text in the new document.
			content.add(new DefaultProcessingInstruction(dpi.get(i).getTarget(),
					dpi.get(i).getText()));
		}

		List list = document.getRootElement().elements();
		String prefix = template.getRootElement().getNamespacePrefix();
		Element rootElement = doc.addElement(Dom4jUtil.prefixElement(eleTree
				.getName(), prefix));
		

		List<Namespace> namespaces = new ArrayList<Namespace>();
		Element rootEle = template.getRootElement();
		// Likewise only namespace nodes at the start of the template root's content are collected,
		// stopping at the first other node, and then added to the new root.
		for (int i = 0; rootEle.content() != null
				&& i < rootEle.content().size(); i++) {
			try {
				Namespace namespace = (Namespace) rootEle.content().get(i);
				namespaces.add(namespace);
			} catch (Exception e) {
				break;
			}
		}

		List<Namespace> sourceSpace = rootElement.content();

		for (int i = 0; i < namespaces.size(); i++) {
			sourceSpace.add(namespaces.get(i));
		}
		productbyTree(list, rootElement, eleTree, prefix);
		// The href points at infopath/manifest.xsf in this id's work path; if that throws, a
		// relative path is used instead.
		try {
			Dom4jUtil
					.addHref(doc, new File(new XFileTemp(id, false)
							.getWorkPath()
							+ "/infopath/manifest.xsf").getAbsolutePath());
		} catch (Exception e) {
			Dom4jUtil.addHref(doc, "../../template/infopath/manifest.xsf");
		}

		// Each element with empty own text, branch elements included, takes all attributes of the
		// element at the same path in the template, so that path must exist there.
		List allElements = doc.selectNodes("//*");
		for (int i = 0; i < allElements.size(); i++) {
			Element element = (Element) allElements.get(i);
			if (element.getText().equals("")) {
				Element tempEle = (Element) template.selectSingleNode(element
						.getPath());
				List attributes = tempEle.attributes();
				for (int j = 0; j < attributes.size(); j++) {
					Attribute attribute = (Attribute) attributes.get(j);
					element.addAttribute(attribute.getQualifiedName(), attribute.getValue());
				}
			}
		}
		return doc;
	}

	/**
	 * Builds an unprefixed document for one group: the first row fills one path through the tree,
	 * and each later row is matched level by level against the elements already built and, at the
	 * first level where no sibling agrees on its leaf values, gets a new sibling subtree filled
	 * from that row.
	 */
	private Document productXMLDocument(List<Map<String, String>> datas,
			ElementTree eleTree, Document template,
			Map<String, String> dictionaryMap, String id) {
		Document document = DocumentHelper.createDocument();
		boolean flag=false;
		
		Element root = document.addElement(eleTree.getName());
		Element eroot = root; // 根元素
		List<ElementTree> sonTree = eleTree.getSon();
		List<ElementTree> insonTree = null;
		// The first pass adds every child of each level, fills leaves from row 0 and descends only
		// into the last branch child of the level; with no rows nothing is filled and descent goes
		// into the last child.
		while(sonTree != null && sonTree.size() != 0){
			insonTree = null;
			for(int i = 0; i < sonTree.size();i++){
				
				ElementTree son = sonTree.get(i);
				Element ele = root.addElement(son.getName());
				if(datas != null && datas.size() > 0 && (son.getSon() == null || son.getSon().size() == 0)){
					// 是叶子
					String key = dictionaryMap.get(ele.getPath());
					if(key != null){
						String dataV = datas.get(0).get(key);
						if(dataV != null){
							ele.setText(dataV);
						}else{
							ele.setText("");
						}
					}
				}else{
					insonTree = son.getSon(); 
					eroot = ele;
				}
			}
			root = eroot;
			sonTree = insonTree;
		}
		
		
		// Example with tree r(a, g(b, h(c))) and rows {a:1,b:x,c:1}, {a:1,b:x,c:2}, {a:1,b:y,c:3}:
		// row 2 matches r and g, differs at h, and gets a second h under g with c=2; row 3 differs
		// at g and gets a second g under r with b=y and h/c=3.
		for(int i = 1;datas != null && datas.size() > 0 && i < datas.size();i++){
			root = document.getRootElement();
			eroot = root; // 根元素
			Map<String, String> data = datas.get(i);
			sonTree = eleTree.getSon();
			while(sonTree != null && sonTree.size() != 0 && root != null){
				insonTree = null;
				List rootList = new ArrayList();
				
				if(root.getParent() != null){
					// rootList holds every sibling with this level's name, so a row can match any
					// earlier copy, not only the latest one.
					rootList = root.getParent().elements(root.getName());
				}else{
					rootList.add(root);
				}
				for(int n=0; n<rootList.size();n++){
					root = (Element)rootList.get(n);
					flag = true;
					List list = root.elements();
					for(int j=0;j<sonTree.size();j++){
						ElementTree son = sonTree.get(j);
						if(son.getSon() == null || son.getSon().size() == 0){
							// 是叶子
							for(int l = 0;list != null && l < list.size();l++){
								Element element = (Element) list.get(l);
								String key = dictionaryMap.get(element.getPath());
								if(element.getName().equals(son.getName()) && data.get(key) == null &&
										!element.getText().equals("") ){
									flag = false;
								}else if(element.getName().equals(son.getName()) && data.get(key) != null && !data.get(key).equals(element.getText())){
									flag = false;
								}
							}
						}
						
						
					}
					if(flag){
						break;
					}
				}
				// On a match, descent follows the first child of each branch name and ends at the
				// last branch child of the level. At the document root there is no parent to add a
				// sibling under, so a mismatch there ends the walk for this row without adding
				// anything.
				if(flag || root.getParent() == null ){ // 是new的，有自身的属性，所以和祖先相同(new在表示主键否的时候用)
						for(int j = 0; flag ==  true  && j < sonTree.size();j++){
						ElementTree son = sonTree.get(j);
						Element ele =  root.element(son.getName());
						if(son.getSon() != null && son.getSon().size() != 0){
							insonTree = son.getSon();
							eroot = ele;
						}
					}
					root = eroot;
					sonTree = insonTree;
				}else{
					// The new element goes under the same parent, and its whole subtree is built
					// and filled from this row only, following the last branch child at each level
					// as in the first pass; the break then ends work on this row.
					root = root.getParent().addElement(root.getName());  // 添加一个根元素
					while(sonTree != null && sonTree.size() != 0){
						insonTree = null;
						for(int j = 0; j < sonTree.size();j++){
							ElementTree son = sonTree.get(j);
							Element ele = root.addElement(son.getName());
							if(son.getSon() != null && son.getSon().size() != 0){
								insonTree = son.getSon(); 
								eroot = ele;
							}else{
								String key = dictionaryMap.get(ele.getPath());
								if(key != null){
									String dataV = data.get(key);
									if(dataV != null){
										ele.setText(dataV);
									}else{
										ele.setText("");
									}
								}
							}
						}
						root = eroot;
						sonTree = insonTree;
					}
					break;
				}
			}
		}
		return standardDoc(document, eleTree, template, id);
	}

	/**
	 * Returns one document per group from sampleXML, each built from the sample's ElementTree and
	 * finished against templete with the sample's id.
	 */
	public List<Document> getXML(List<Map<String, String>> datas,
			SampledataInfo sample, Document templete,
			Map<String, String> dictionaryMap) {
		List<Document> list = new ArrayList<Document>();
		ElementTree eleTree = sample.getElementTree();

		List<ElementTree> topdata = eleTree.getSon();
		List<List<Map<String, String>>> xmldatas = sampleXML(datas, topdata,
				dictionaryMap);
		for (int i = 0; i < xmldatas.size(); i++) {
			Document document = productXMLDocument(xmldatas.get(i), eleTree,
					templete, dictionaryMap,sample.getId());
			if (document != null) {
				list.add(document);
			}
		}
		return list;
	}

	/**
	 * Runs the whole chain on sample files: reads data, sample and template, flattens the data
	 * with FormatXML, then builds the documents.
	 */
	public static void main(String[] args) {
		String filename = "C:/Documents and Settings/devuser/桌面/schema/表4_3/DATA.xml";
		String samplefile = "C:/Documents and Settings/devuser/桌面/schema/表4_3/sampledata.xml";
		String templatefile = "C:/Documents and Settings/devuser/桌面/schema/表4_3/template.xml";
		Document document = Util_lbq.readDocument(filename);
		Document sampledocument = Util_lbq.readDocument(samplefile);
		Document template = Util_lbq.readDocument(templatefile);
		SampledataInfo sample = new SampledataInfo(sampledocument);
		FormatXML formatxml = new FormatXML(document, sample);
		ProductXMLbySample product = new ProductXMLbySample();
		List<Map<String, String>> datas = formatxml.getDatas();
		product.getXML(datas, sample, template, sample.getDictionaryMap());
	}
}
