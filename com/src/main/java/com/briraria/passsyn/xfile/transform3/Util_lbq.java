/*
 * Static helpers for the XML conversion code: loading and saving dom4j documents, numbering
 * elements and flattening them into a flat list of field records, cutting names out of expression
 * strings, and reading a manifest to decide whether a template node repeats (an xCollection). Most
 * methods stand alone, but some depend on each other. transDocument reads the key attributes that
 * proElekeys writes, so proElekeys must run first. exactIsMulInfo and exactIsMulsInfo call
 * isMulNode and isMulsNode for each template element. The openoffice methods edit an XSLT template
 * in place. The only fields are two regex fragments, so no mutable state is shared.
 */
package com.briraria.passsyn.xfile.transform3;

import com.briraria.passsyn.xfile.Condition;
import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.FieldRelation;
import com.briraria.passsyn.xfile.Rule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class Util_lbq {
	// 前后不是名称字符：正则中只匹配完整的表名或列名，不匹配其他名称的一部分
	public static final String NAME_START = "(?<![\\p{L}\\p{N}_.])";
	/**
	 * Wrapping a name as NAME_START + "col" + NAME_END matches "col" but not inside "t.col" or
	 * "col2", because a dot, letter, digit or underscore on either side blocks the match.
	 */
	public static final String NAME_END = "(?![\\p{L}\\p{N}_.])";
	/**
	 * 获得一个Document的对象
	 * @param filename string 文件名
	 * @return doc dom4j的document
	 */
	public static Document readDocument(String filename){
		// External entities and external DTD loading are turned off before parsing. If the parser
		// does not support a feature, the error is printed and parsing still goes ahead.
		SAXReader saxReader=new SAXReader();
		// 不解析外部实体
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// This empty document is what comes back when parsing fails, so callers can receive a
		// document that has no root element.
		Document document=DocumentHelper.createDocument();
		
		try {
			document=saxReader.read(new File(filename));
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
		return document;
	}
	/**
	 * 往最后一个输出xml的文档对象
	 * @param document dom4j的document对象
	 * @param outfile string 输出文件名
	 * @return void
	 */
	public static void  writerXML(Document document,String outFile){
		// The writer encodes in UTF-8 whatever the platform default is, and try-with-resources
		// closes the stream even when write throws.
		try (Writer fileWriter=new OutputStreamWriter(new FileOutputStream(outFile),"utf8")) {
			XMLWriter xmlWriter=new XMLWriter(fileWriter);
			xmlWriter.write(document);
			xmlWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 给原始xml文档的节点添加key属性，值对应节点的先序遍历的标号
	 * @param doc dom4j的document对象
	 * @return Document dom4j的document对象
	 */
	public static Document proElekeys(Document doc){
		Document document=doc;
		List list=document.selectNodes("//*");
		for(int i=0;i<list.size();i++){
			Element ele=(Element)list.get(i);
			ele.addAttribute("key",i+"");
			
		}
		return document;
	}
	public static Document transDocument(Document doc){
		Document document=DocumentHelper.createDocument();
		Element rootEle=document.addElement("data");
		// Each element becomes one field record holding its name, key, trimmed-free text and the
		// key of its parent. The root element has no parent element, so its record has no parent
		// attribute.
		List list=doc.selectNodes("//*");
		for(int i=0;i<list.size();i++){
			Element ele=(Element)list.get(i);
			Element element=rootEle.addElement("field");
			element.addAttribute("name", ele.getName());
			element.addAttribute("key", ele.attributeValue("key"));
			// Text that is empty or a single space is treated as no value, so no value attribute
			// is written.
			if(ele.getText()!=null&&!ele.getText().equals("")&&!ele.getText().equals(" ")){
				element.addAttribute("value", ele.getText());
			}
			if(ele.getParent()!=null){
				element.addAttribute("parent", ele.getParent().attributeValue("key"));
			}
			// Each attribute other than key becomes its own record named "@" plus the attribute
			// name. Such records have no key, which is how productAttandSon tells them apart from
			// element records.
			List attributes=ele.attributes();
			for(int j=0;j<attributes.size();j++){
				Attribute attribute=(Attribute)attributes.get(j);
				if(!attribute.getName().equals("key")){
					element=rootEle.addElement("field");
					element.addAttribute("name", "@"+attribute.getName());
					element.addAttribute("value", attribute.getValue());
					element.addAttribute("parent", ele.attributeValue("key"));
				}
			}
		}
		return document;
	}
	
	private static void productAttandSon(Element ele,Document doc){
		// This reverses transDocument for one parent. Every call rescans all records, so records
		// are matched only by their parent key and their order in the document.
		List list=doc.selectNodes("//*");
		
		for(int i=0;i<list.size();i++){
			Element element=(Element)list.get(i);
			if(element.attributeValue("parent")!=null&&element.attributeValue("parent").equals(ele.attributeValue("key"))){
				// A record with a key becomes a child element and is expanded recursively. A
				// record with only a value becomes an attribute on ele, with "@" removed from its
				// name.
				if(element.attributeValue("key")!=null){
					Element sonment=ele.addElement(element.attributeValue("name"));
					sonment.addAttribute("key",element.attributeValue("key"));
					if(element.attributeValue("value")!=null){
						sonment.setText(element.attributeValue("value"));
					}
					productAttandSon(sonment,doc);
				}else if(element.attributeValue("value")!=null){
					ele.addAttribute(element.attributeValue("name").replaceAll("@", ""), element.attributeValue("value"));
				}
			}
		}
	}
	private static void removeDocAttribute(String attribute,Document doc){
		// Removes the named attribute from every element, for example the key attributes added by
		// proElekeys.
		List list=doc.selectNodes("//*");
		for(int i=0;i<list.size();i++){
			Element ele=(Element)list.get(i);
			if(ele.attribute(attribute)!=null){
				ele.remove(ele.attribute(attribute));
			}
		}
	}
	
	/**
	 * 将字符编码成GB2312
	 * @param input
	 * @return String
	 */
	public static String toGB2312(String input)
	{
		try
		{
			// The string is encoded in the named charset and then decoded with the platform
			// default charset. If any step throws, the input is returned unchanged. The three
			// methods below follow the same pattern.
			input = new String(input.getBytes("gb2312"));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return input;
	}
	public static String toISO(String input)
	{
		try
		{
			input = new String(input.getBytes("iso-8859-1"));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return input;
	}
    public static String toUTF(String input)
	{
		try
		{
			input = new String(input.getBytes("UTF-8"));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return input;
	}
    public static String toGBK(String input)
   	{
   		try
   		{
   			input = new String(input.getBytes("GBK"));
   		} catch (Exception ex)
   		{
   			ex.printStackTrace();
   		}
   		return input;
   	}
    public static String returnEnter()
    {
    	// Reads one line from standard input. It returns "" on an I/O error and null at end of
    	// stream.
    	BufferedReader read = new BufferedReader(new InputStreamReader(System.in));
    	String s="";
    	try
		{
			s=read.readLine();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
    	return s;
    }
    
    public static String[] getStringArray(String s){
    	// The fixed buffer holds at most 100 pieces, so the input may contain at most 99 commas.
    	String[] str=new String[100];
    	int first=0;
    	int last=0;
    	int i=0;
    	for(i=0;(last=s.indexOf(',',first))>0;i++){
    		str[i]=s.substring(first,last);
    		first=last+1;
    	}
    	
    	str[i]=s.substring(first, s.length());
    	String[] strArray=new String[i+1];
    	for(int j=0;j<=i;j++){
    		strArray[j]=str[j];
    	}
    	return strArray;
    }
    /**
     * 返回源字符串中第一个'.'之后的部分
     * @param s
     * @return String
     */
    public static String getSonStr(String s){
    	int i=0;
    	// A dot at index 0 does not count, so ".x" is returned whole. "t.col" gives "col".
    	if((i=s.indexOf('.'))>0){
    		return s.substring(i+1,s.length());
    	}else{
            return s;
    	}
    }
    public static String getFaterStr(String s){
    	int i=0;
    	// Returns the part before the first colon, so "my:field" gives "my". A string with no
    	// colon, or one whose colon is at index 0, is returned unchanged.
    	if((i=s.indexOf(':'))>0){
    		return s.substring(0,i);
    	}else{
    		return s;
    	}
    }
    
    public static String replace(String s,char oldChar,char newChar){
    	String str="";
    	int last=0;
    	int first=0;
    	// Builds the result piece by piece. For example, "a.b.c" with '.' and '_' becomes "a_b_c".
    	// A string without oldChar is returned unchanged.
    	while((last =s.indexOf(oldChar,first))>=0){
    		str=str+s.substring(first, last)+newChar;
    		first=last+1;
    	}
    	str=str+s.substring(first, s.length());
    	return str;
    }
   //**通过一个元素等到该节点的所有递归子节点
	public  static List<Element> selectSonElement(Element element){
		
		// Direct children come first. Each child's descendants are then appended by getSons, so
		// the list is not in document order.
		List<Element> sons=new ArrayList<Element>();
		List list=element.elements();
		sons.addAll(list);
		
		for(int i=0;i<list.size();i++){
			Element son=(Element)list.get(i);
			getSons(son,sons);
		}
		
		return sons;
	}
	//**把每个节点的递归子节点放入到一个要return的列表中去
	public static void getSons(Element ele,List<Element> sons){
              
		List list=ele.elements();
		if(list==null){
			return ;
		}
		sons.addAll(list);
		for(int i=0;i<list.size();i++)
		{
			Element son=(Element)list.get(i);
			getSons(son,sons);
		}
		
	}
/*****************************以下是解析内容宾语的方法******************************/
	public static String upSubString(char ch,String s){
		// Walks back from the first ch to the nearest delimiter (space, + * - ( [ = < >) and
		// returns the text in between. For "a+t.col=1" with '.', pos is 3, the last '+' is at 1,
		// and the result is "t".
		int pos=s.indexOf(ch);
		if(pos==-1)return "";
		int i=s.lastIndexOf(' ',pos);
		int j=s.lastIndexOf('+',pos);
		if(i<j)i=j;
		j=s.lastIndexOf('*',pos);
		if(i<j)i=j;
		j=s.lastIndexOf('-',pos);
		if(i<j)i=j;
		j=s.lastIndexOf('(',pos);
		if(i<j)i=j;
		j=s.lastIndexOf('[',pos);
		if(i<j)i=j;
		j=s.lastIndexOf('=',pos);
		if(i<j)i=j;
		j=s.lastIndexOf('<',pos);
		if(i<j)i=j;
		j=s.lastIndexOf('>',pos);
		if(i<j)i=j;
		if(i==-1)return s.substring(0,pos);
		else return s.substring(i+1,pos);
	}
	public static String lowSubString(char ch,String s){
		int pos=s.indexOf(ch);
		if(pos==-1)return "";
		// Finds the nearest delimiter after ch, skipping delimiters that are not found (-1). For
		// "a+t.col=1", the '=' at 7 wins and the result is "col". Without a delimiter, the rest of
		// the string is returned.
		int i=s.indexOf(' ',pos);
		int j=s.indexOf('+',pos);
		if((i>j||i==-1)&&j!=-1)i=j;
		j=s.indexOf('*',pos);
		if((i>j||i==-1)&&j!=-1)i=j;
		j=s.indexOf('-',pos);
		if((i>j||i==-1)&&j!=-1)i=j;
		j=s.indexOf(')',pos);
		if((i>j||i==-1)&&j!=-1)i=j;
		j=s.indexOf(']',pos);
		if((i>j||i==-1)&&j!=-1)i=j;
		j=s.indexOf('=',pos);
		if((i>j||i==-1)&&j!=-1)i=j;
		j=s.indexOf('>',pos);
		if((i>j||i==-1)&&j!=-1)i=j;
		j=s.indexOf('<',pos);
		if((i>j||i==-1)&&j!=-1)i=j;
		if(i==-1)return s.substring(pos+1);
		else return s.substring(pos+1,i);
	}
	public static String totalSubString(char ch,String s){
		if(s.indexOf(ch)==-1)return "";
		// Joins both halves around ch, so "a+t.col=1" with '.' gives "t.col". If ch is absent, the
		// result is "".
		return upSubString(ch,s)+ch+lowSubString(ch,s);
	}
	public static boolean isEle(char ch,String str,String s){
		try{	
			// Returns true when the character just before the first occurrence of s is ch. Any
			// index error, such as s starting at index 0, is caught and gives false.
			if(!str.contains(s))return false;
			if(str.substring(str.indexOf(s)-1,str.indexOf(s)).equals(ch+""))return true;
			if(str.substring(str.lastIndexOf(s),str.indexOf(s)+1).contains(ch+""))return true;
			else return false;
		}catch(Exception e){
			return false;
		}
	}
	public  static String[] getArray(String s){
		List<String> list=new ArrayList<String>();
		// j starts at the first space, and each later piece starts just after the previous comma.
		// The last piece ends at the last space. For "select a, b, c from" the result is "a", "
		// b", " c", so later pieces keep their leading space.
		int j=0;
		j=s.indexOf(' ');
		int l=0;
		l=s.indexOf(',');
		int i=0;
		while(l!=-1){
			if(j!=-1){
				list.add(s.substring(j+1,l));
			}
			else {
				list.add(s.substring(0,l));
			}
			j=l;
			l=s.indexOf(',',j+1);
			i++;
		}
		l=s.lastIndexOf(' ');
		// The input needs a space after its last comma. Otherwise substring receives an end index
		// smaller than its start and throws.
		list.add(s.substring(j+1,l));
		return list.toArray(new String[0]);
	}
	public static int counterchar(String s,char ch){
		int n=0;
		char []chs=s.toCharArray();
		for(int i=0;i<chs.length;i++){
			if(chs[i]==ch)n++;
		}
		return n;
	}
	
	
	
	/********************将文档转为字符串******************/
	public static String fileToString(File file)
	{
		String line = "";
		StringBuffer sb = new StringBuffer();
		try
		{
			// Lines are read as UTF-8, and each one is appended with "\n", so the result always
			// ends with a newline. Any exception is swallowed and whatever was read up to then is
			// returned.
			FileInputStream fileIn = new FileInputStream(file);
			BufferedReader buf = new BufferedReader(new InputStreamReader(fileIn, "utf8"));
			while ((line = buf.readLine()) != null)
			{
				sb.append(line);
				sb.append("\n");
			}
			buf.close();
		} catch (Exception e)
		{

		}
		return sb.toString();
	}
	

	 
	public static String addPrefix(String xpath, String prefix)
	{
		if (prefix == null || prefix.equals(""))
		{
			return xpath;
		}
		// Prefixes every step that follows a slash, so "/a/b" with "my" becomes "/my:a/my:b". A
		// first step without a leading slash stays unprefixed: "a/b" becomes "a/my:b".
		if (xpath.indexOf('/') != -1)
		{
			return xpath.replace("/", "/" + prefix + ':');
		} else
		{
			return prefix + ':' + xpath;
		}
	}
	
	//找出当前xpath是否是多节点
	public static boolean ismultilist(Document doc,String xpath){
		// True only if a manifest xmlToEdit entry whose item equals xpath exactly has a child
		// whose component is "xCollection".
		List list=doc.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view/xsf:editing/xsf:xmlToEdit");
		for(int i=0;list!=null&&i<list.size();i++){
			Element ele=(Element)list.get(i);
			if(ele!=null&&ele.attributeValue("item").equals(xpath)){
				List sonlist=ele.elements();
				for(int j=0;j<sonlist.size();j++){
					Element sonele=(Element)sonlist.get(j);
					if(sonele!=null&&sonele.attributeValue("component").equals("xCollection")){
						return true;
					}
				}
			}
		}
		return false;
	}

	public static String getPrefix(Document doc)
	{
		try{
			// Takes the first chooseFragment in the manifest and looks at its first child element.
			List list = doc.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view/xsf:editing/xsf:xmlToEdit/xsf:editWith/xsf:fragmentToInsert/xsf:chooseFragment");
			Element ele=(Element)list.get(0);
			List elelist=ele.elements();
			Element sonele=(Element)elelist.get(0);
			if(!sonele.getName().equals("attributeData")){
				// Uses the prefix of the first child of the first chooseFragment. "my" is
				// returned when that child is attributeData or the lookup throws.
				return sonele.getNamespacePrefix();
			}else{
				System.out.println("出错了");
				return "my";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return "my";
	}
	/*****************************openoffice方法******************************/
	public static void removeControlban(Document doc){
		try{
			// Only elements with a binding attribute are changed. The children list is taken, the
			// element is cleared, and entries whose name attribute is contentEditable or disabled
			// are dropped from that list before it is put back.
			List list=doc.selectNodes("//*");
			for(int i=0;i<list.size();i++){
				Element ele=(Element)list.get(i);
				if(ele.attributeValue("binding")!=null){
					List attributelist=ele.content();
					ele.clearContent();
					
					for(int j=0;j<attributelist.size();j++){
						Element element=null;
						try{
							element=(Element)attributelist.get(j);
						}catch(Exception e){
							
						}
						if(element!=null){
							String value=element.attributeValue("name");
							if(value!=null&&(value.equals("contentEditable")||value.equals("disabled"))){
								// j is decremented so the entry that moves into the removed slot
								// is still checked.
								attributelist.remove(j);
								System.out.println(attributelist.size());
								j--;
							}
						}
					}
					
					ele.content().addAll(attributelist);
					String stylevalue=ele.attributeValue("style");
					// replaceAll treats these fragments as regular expressions, but they contain
					// no special characters, so they match literally.
					if(stylevalue!=null&&stylevalue.contains("DISPLAY: none")){
						stylevalue=stylevalue.replaceAll("DISPLAY: none", "");
					}
					if(stylevalue!=null&&stylevalue.contains("COLOR: #ff9900; BACKGROUND-COLOR: #ff9900;")){
						stylevalue=stylevalue.replaceAll("COLOR: #ff9900; BACKGROUND-COLOR: #ff9900;", "");
					}
					Attribute style=ele.attribute("style");
					if(style!=null){
						style.setText(stylevalue);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void banAllControl(Document doc){
		try{
			List list=doc.selectNodes("//*");
			for(int i=0;i<list.size();i++){
				Element ele=(Element)list.get(i);
				if(ele.attributeValue("binding")!=null){
					List attributelist=ele.content();
					ele.clearContent();
					
					for(int j=0;j<attributelist.size();j++){
						Element element=null;
						try{
							element=(Element)attributelist.get(j);
						}catch(Exception e){
							
						}
						if(element!=null){
							String value=element.attributeValue("name");
							if(value!=null&&(value.equals("contentEditable")||value.equals("disabled"))){
								attributelist.remove(j);
								System.out.println(attributelist.size());
								j--;
							}
						}
					}
					// The two fixed xsl:attribute children are added before the retained content
					// is appended again, so they come first under the element.
					Element attributeele=ele.addElement("xsl:attribute");
					attributeele.addAttribute("name", "contentEditable");
					attributeele.setText("false");
					
					attributeele=ele.addElement("xsl:attribute");
					attributeele.addAttribute("name", "disabled");
					attributeele.setText("true");
					
					ele.content().addAll(attributelist);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void delTextReadOnly(Document doc){
		List list=doc.selectNodes("//*");
		for(int i=0;list!=null&&i<list.size();i++){
			Element ele=(Element)list.get(i);
			// Only span elements that have a disableEditing attribute change. That attribute is
			// swapped for contentEditable="true", and any isTarget attribute is removed as well.
			if(ele!=null&&ele.getName().equals("span")){
				Attribute attri=ele.attribute("disableEditing");
				if(attri!=null){
					ele.remove(attri);
					ele.addAttribute("contentEditable", "true");
					if(ele.attribute("isTarget")!=null){
						ele.remove(ele.attribute("isTarget"));
					}
				}
			}
		}
	}
	public static String getLastTrail(String bindname){
		if(bindname!=null){
			int colonIndex=bindname.lastIndexOf(':');
			int slashIndex=bindname.lastIndexOf('/');
			// Cuts after whichever of the last colon or last slash comes later. "/my:root/my:item"
			// gives "item". A name with neither is returned whole because both indexes are -1.
			return bindname.substring((colonIndex>=slashIndex?colonIndex:slashIndex)+1);
		}else{
			return null;
		}
		
	}
	
	/**
	 * 根据manifest文件作判断,按节点名判断该节点是否为列表(xCollection)
	 */
	public static boolean isMulNode(Document doc,String name){
		List list=doc.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view/xsf:editing/xsf:xmlToEdit");
		for(int i=0;list!=null&&i<list.size();i++){
			Element ele=(Element)list.get(i);
			String item=ele.attributeValue("item");
			if(item!=null){
				// Items and names are compared by their last step only, so entries with the same
				// last step but different paths give the same answer.
				item=getLastTrail(item);
				name=getLastTrail(name);
				if(item.equals(name)){
					List sonList=ele.elements();
					
					for(int j=0;sonList!=null&&j<sonList.size();j++){
						Element sonEle=(Element)sonList.get(j);
						if(sonEle!=null){
							String component=sonEle.attributeValue("component");
							if(component!=null&&component.equals("xCollection")){
								return true;
							}
						}	
					}
				}
			}
		}
		return false;
	}
	/**
	 * 根据manifest文件作判断
	 */
	public static boolean isMulsNode(Document doc,String xpath){
		List list=doc.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view/xsf:editing/xsf:xmlToEdit");
		for(int i=0;list!=null&&i<list.size();i++){
			Element ele=(Element)list.get(i);
			String item=ele.attributeValue("item");
			// Unlike isMulNode, this needs the full item path to match exactly.
			if(item!=null&&item.equals(xpath)){
				List sonList=ele.elements();
				for(int j=0;sonList!=null&&j<sonList.size();j++){
					Element sonEle=(Element)sonList.get(j);
					if(sonEle!=null){
						String component=sonEle.attributeValue("component");
						if(component!=null&&component.equals("xCollection")){
							return true;
						}
					}	
				}
			}
		}
		return false;
	}
	
	public static Map<String,String> exactIsMulInfo(Document manifestDoc,Document template){
		List list=template.selectNodes("//*");
		Map<String,String> mulTable=new HashMap<String,String>();
		if(list==null)return mulTable;
		for(int i=0;i<list.size();i++){
			Element ele=(Element)list.get(i);
			if(ele!=null){
				String name=ele.getName();
				if(ele.elements().size()>0){
					// Keys are bare element names, so if two elements share a name, the later one
					// in document order decides the entry. Elements without child elements are
					// always "sing".
					if(isMulNode(manifestDoc,name)){
						mulTable.put(name, "mul");
					}else{
						mulTable.put(name, "sing");
					}
				}else{
					mulTable.put(name, "sing");
				}
			}
		}
		return mulTable;
	}
	
public static Map<String,String> exactIsMulsInfo(Document manifestDoc,Document template){
		List list=template.selectNodes("//*");
		Map<String,String> mulTable=new HashMap<String,String>();
		getPrefix(manifestDoc);
		if(list==null)return mulTable;
		for(int i=0;i<list.size();i++){
			Element ele=(Element)list.get(i);
			if(ele!=null){
				// The key is the element's dom4j path with prefixes removed by unPrefixXpath,
				// while the manifest lookup uses the raw path.
				String xpath=ele.getPath();
				if(ele.elements().size()>0){
					if(isMulsNode(manifestDoc,xpath)){
						mulTable.put(Dom4jUtil.unPrefixXpath(xpath), "mul");
					}else{
						mulTable.put(Dom4jUtil.unPrefixXpath(xpath), "sing");
					}
				}else{
					mulTable.put(Dom4jUtil.unPrefixXpath(xpath), "sing");
				}
			}
		}
		return mulTable;
	}
	
	public static List<Rule> disposeRule(List<Rule> staticCon){
		if(staticCon==null)return staticCon;
		List<Rule> staticCon1=new ArrayList<Rule>();
		for(int i=0;i<staticCon.size();i++){
			// Every rule must be a FieldRelation, or the cast throws. New FieldRelation objects
			// are built from the rebuilt target and expression.
			FieldRelation fr=(FieldRelation)staticCon.get(i);
			fr=new FieldRelation(Dom4jUtil.rebuildexpress(fr.getTarget()),Dom4jUtil.rebuildexpress(fr.getExpress()));
			staticCon1.add(fr);
		}
		return staticCon1;
	}
	public static List<Condition> diposeDynamicCon(List<Condition> dynamicCon){
		if(dynamicCon==null)return dynamicCon;
		List<Condition> dynamicCon1=new ArrayList<Condition>();
		for(int i=0;i<dynamicCon.size();i++){
			Condition ct=dynamicCon.get(i);
			// The Condition objects are changed in place, so the caller's original list sees the
			// rebuilt expressions too. Only the list object is new.
			ct.setExpression(Dom4jUtil.rebuildexpress(ct.getExpression()));
			dynamicCon1.add(ct);
		}
		return dynamicCon1;
	}
	public static List<Element> getAllLeafage(Element ele){
		List<Element> list=new ArrayList<Element>();
		// A null element gives null. An element without child elements gives an empty list rather
		// than itself. Otherwise leaves are collected depth-first in document order.
		if(ele==null)return null;
		if(ele.elements().size()==0)return list;
		List<Element> sonlist=ele.elements();
		for(int i=0;i<sonlist.size();i++){
			Element son=sonlist.get(i);
			if(son.elements().size()==0){
				list.add(son);
			}else{
				list.addAll(getAllLeafage(son));
			}
		}
		return list;
	}
	public static void addBlackIFEmpty(Document doc){
		boolean flag=true;
		List list=doc.selectNodes("//*");
		for(int i=0;list!=null&&i<list.size();i++){
			Element ele=(Element)list.get(i);
			String bind=ele.attributeValue("binding");
			String type=ele.attributeValue("type");
			String style=ele.attributeValue("style");
			// Only bound elements with no type, or an empty one, are changed. An element is
			// skipped if it already has an attribute child (local name, so xsl:attribute counts)
			// named style.
			if(bind!=null&&(type==null||type.equals(""))){
				List sonlist=ele.elements();
				flag=true;
				for(int j=0;sonlist!=null&&j<sonlist.size();j++){
					Element sonEle=(Element)sonlist.get(j);
					String attriStr=sonEle.attributeValue("name");
					if(sonEle.getName().equals("attribute")&&attriStr!=null&&attriStr.equals("style")){
						flag=false;
						break;
					}
				}
				if(flag){
					// The content is copied, the element is cleared, and the copy is appended
					// again after the new xsl:attribute. XSLT requires attributes to be created
					// before any child content.
					List contentlist=new ArrayList();
					contentlist.addAll(ele.content());
					ele.content().clear();
					Element attrE=ele.addElement("xsl:attribute");
					attrE.addAttribute("name", "style");
					if(style!=null&&!style.equals("")){
						attrE.addText(style+";");
					}
					Element chooseE=attrE.addElement("xsl:choose");
					Element whenE=chooseE.addElement("xsl:when");
					// For binding "my:name" and style "WIDTH: 100px", the style text becomes
					// "WIDTH: 100px;", and BACKGROUND-COLOR: #ffffb4 is added when my:name=''
					// holds.
					whenE.addAttribute("test", bind+"=''");
					whenE.setText("BACKGROUND-COLOR: #ffffb4");
					ele.content().addAll(contentlist);
				}
			}
		}
		
	}
}
