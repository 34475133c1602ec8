/*
 * Reads an XML template into a tree of element names and collects, for every leaf element, a
 * column definition and an xpath-to-name entry. The constructor walks the document once, through
 * one of two BuildTree overloads chosen by the root's namespace prefix, and then normalizes column
 * types with transDef. Each overload fills the same shared lists and maps as it recurses, so the
 * getters only show complete data after construction.
 */
package com.briraria.passsyn.xfile.complextransform;

import com.briraria.passsyn.xfile.complextransform1.ColumnDef;
import com.briraria.passsyn.xfile.complextransform1.ElementTree;
import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public class SampledataInfo {
	/**
	 * Taken from the root's templateID attribute; stays null when that attribute is absent.
	 */
	private String id;
	/**
	 * Name of each element that BuildTree visits as a group, in pre-order, with the root first.
	 */
	private List<String> groups=new ArrayList<String>();
	private List<String> fields=new ArrayList<String>();
	private ElementTree elementTree=new ElementTree();
	/**
	 * Maps each leaf's xpath, with prefixes removed when it has them, to its refName attribute or
	 * to its own name.
	 */
	private  Map<String,String> dictionaryMap=new HashMap<String, String>();
	/**
	 * Path of the last visited element whose children are all leaves.
	 */
	private  String lastXpath;
	private Map<String,ColumnDef> columnDefs =new HashMap<String,ColumnDef>();
	
	public Map<String, ColumnDef> getColumnDefs() {
		return columnDefs;
	}
	public List<String> getGroups() {
		return groups;
	}
	public ElementTree getElementTree() {
		return elementTree;
	}
	public List<String> getFields() {
		return fields;
	}
	public String getLastXpath() {
		return lastXpath;
	}
	public SampledataInfo(Document document) {
		Element rootEle=document.getRootElement();
		String rootprefix=rootEle.getNamespacePrefix();
		
		if(rootEle.attributeValue("templateID")!=null)
		{
		   this.id=rootEle.attributeValue("templateID");
		}
		// A non-empty root prefix selects the overload that keeps only children carrying that same
		// prefix.
		if(rootprefix!=null&&!(rootprefix.equals("")))
		{
			BuildTree(rootEle, elementTree,rootprefix);
		}else
		{
			BuildTree(rootEle, elementTree);
		}
		// Must follow the tree walk, because addDef fills columnDefs only during BuildTree.
		transDef(columnDefs);
	}
	
	/**
	 * A leaf sharing a name or refName with an earlier leaf replaces that leaf's definition in
	 * columnDefs.
	 */
	private void addDef(Element element)
	{
		ColumnDef def=new ColumnDef();
		String refname=element.attributeValue("refName");
		if(refname!=null)
		{
			def.setName(refname);
		}else
		{
			def.setName(element.getName());
		}
		if(element.attributeValue("type") != null&&(!element.attributeValue("type").equals("")))
		{
			def.setType(element.attributeValue("type"));
		}

		if(element.attributeValue("length") != null&&(!element.attributeValue("length").equals("")))
		{
			// A non-numeric length makes Integer.parseInt throw NumberFormatException out of the
			// constructor.
			def.setLength(Integer.parseInt(element.attributeValue("length")));
		}
		columnDefs.put(def.getName(),def);
	}
	
	
	/**
	 * Leaves (no child elements) become fields and column definitions; any other child becomes a
	 * subtree through recursion.
	 */
	private void BuildTree(Element element,ElementTree elementTree)
	{
		boolean hashEle=false;
		elementTree.setName(element.getName());
		groups.add(elementTree.getName());
		List list= element.elements();
		ElementTree eleTree;
		List<ElementTree> sonlist=new ArrayList<ElementTree>();
		for(int i=0;i<list.size();i++)
		{
			 eleTree=new ElementTree();
			 Element ele=(Element)list.get(i);		 			
			 eleTree.setFather(elementTree);
			 eleTree.setName(ele.getName());
			 // The child node records its parent's prefix, not its own.
			 eleTree.setPrefix(element.getNamespacePrefix());
			 if(ele.elements()==null||(ele.elements().size()==0))
			 {
				 fields.add(eleTree.getName());
				 String xpath=ele.getPath();
				 String refname=ele.attributeValue("refName");
				 if(Dom4jUtil.hasPrefix(xpath))
				 {
					 xpath=Dom4jUtil.unPrefixXpath(xpath);
				 }
				 if(refname!=null)
				 {
					 dictionaryMap.put(xpath, refname);
				 }else
				 {
					 dictionaryMap.put(xpath, ele.getName());
				 }
				 addDef(ele);
			 }else
			 {
				 BuildTree(ele,eleTree);
				 // Marks that this element has a non-leaf child, so it does not set lastXpath.
				 hashEle=true;
			 }
			 sonlist.add(eleTree);
		}
		 if(hashEle==false)
		 {
			 // Each qualifying element overwrites the value, so the last one in traversal order
			 // wins; a root with no children sets its own path.
			 lastXpath=element.getPath();
		 }
		 elementTree.setSon(sonlist);
	}
	
	private void BuildTree(Element element,ElementTree elementTree,String prefix)
	{
		boolean hashEle=false;
		elementTree.setName(element.getName());
		// Unlike the other overload, the node also stores the element's own prefix.
		elementTree.setPrefix(element.getNamespacePrefix());
		groups.add(elementTree.getName());
		List list= element.elements();
		ElementTree eleTree;
		List<ElementTree> sonlist=new ArrayList<ElementTree>();
		for(int i=0;i<list.size();i++)
		{
			 eleTree=new ElementTree();
			 Element ele=(Element)list.get(i);
			 String fatherPre=ele.getNamespacePrefix();
			 // only children in the root's namespace prefix are taken
			 if(fatherPre==null||!fatherPre.equals(prefix))
			 {
				 continue;
			 }
			 eleTree.setFather(elementTree);
			 eleTree.setName(ele.getName());
			 eleTree.setPrefix(element.getNamespacePrefix());
			 if(ele.elements()==null||(ele.elements().size()==0))
			 {
				 fields.add(eleTree.getName());
				 String xpath=ele.getPath();
				 String refname=ele.attributeValue("refName");
				 if(Dom4jUtil.hasPrefix(xpath))
				 {
					 xpath=Dom4jUtil.unPrefixXpath(xpath);
				 }
				 if(refname!=null)
				 {
					 dictionaryMap.put(xpath, refname);
				 }else
				 {
					 dictionaryMap.put(xpath, ele.getName());
				 }
				 addDef(ele);
			 }else
			 {
				 BuildTree(ele,eleTree,prefix);
				 hashEle=true;
			 }
			 sonlist.add(eleTree);
		}
		 if(hashEle==false)
		 {
			 lastXpath=element.getPath();
		 }
		 elementTree.setSon(sonlist);
	}
	
	/**
	 * The constructor always adds the root, so groups is not empty here and i-1 is at least 0.
	 */
	public String getLastGroup()
	{
		int i=groups.size();
		if(groups.get(i-1)!=null)
		{
			return groups.get(i-1);
		}else
		{
			return null;
		}
	}
	
	
	/**
	 * Type "integer" (any case) becomes "int"; every other type, including string and anyURI,
	 * becomes "varchar".
	 */
	private void transDef(Map<String,ColumnDef> defs)
	{
		Set<String> defnames=defs.keySet();
		String[] names=defnames.toArray(new String[0]);
		ColumnDef def;	
		for(int i=0;i<defnames.size();i++)
		{
			def=defs.get(names[i]);
			if(!def.getType().equalsIgnoreCase("string")&&!def.getType().equalsIgnoreCase("anyURI"))
			{
				if(def.getType().equalsIgnoreCase("integer"))
				{
					def.setType("int");
				}else
				{
					def.setType("varchar");
				}
			}else
			{
				def.setType("varchar");
			}
		}
	}
	
	/**
	 * Parses a template from a fixed local path and builds the info from it once.
	 */
	public static void main(String[] args)
	{
		String filename="C:/Documents and Settings/sampleuser/桌面/schema/表4/template.xml";
		Document documet=Util_lbq.readDocument(filename);
		new SampledataInfo(documet);
		System.out.println();
	}
	public Map<String, String> getDictionaryMap() {
		return dictionaryMap;
	}
	public String getId() {
		return id;
	}
	
}
