/*
 * Static helpers over dom4j documents: parsing with external entities and external DTD loading
 * switched off, writing UTF-8 output, adding or stripping namespace prefixes on element names and
 * XPath strings, and reading or setting element values by XPath. Parse and write failures are
 * printed rather than thrown, so a failed read returns an empty, rootless document. The value
 * setters and getters all select through getElements, which turns any selection error into an
 * empty list. No state is kept between calls.
 */
package com.briraria.passsyn.xfile;

import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultProcessingInstruction;
import org.dom4j.tree.DefaultText;
import org.xml.sax.SAXException;

public class Dom4jUtil {

	/**
	 * Drops the last slash and what follows: "/my:a/my:b" gives "/my:a". A path with no slash, or
	 * whose only slash is at index 0, comes back unchanged.
	 */
	public static String getLastPath(String xpath)
	{
		int index=xpath.lastIndexOf('/');
		if(index>0)
			return xpath.substring(0,index);
		else
			return xpath;
	}
	
	public static Document createDocument()
	{
		return DocumentHelper.createDocument();
	}

	/**
	 * 创建禁用外部实体的SAXReader
	 */
	private static SAXReader newSaxReader()
	{
		// If a feature cannot be set, the error is printed and the reader is still returned with
		// the features that did take.
		SAXReader saxReader=new SAXReader();
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return saxReader;
	}
	
	public static Document readDocument(String filename)
	{
		SAXReader saxReader=newSaxReader();
	    // This empty document is what the caller gets when parsing fails, never null.
	    Document document=DocumentHelper.createDocument();
		try {
			document = saxReader.read(new File(filename));
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	    return document;
	}

	public static Document readDocument(InputStream in)
	{
		SAXReader saxReader=newSaxReader();
	    Document document=DocumentHelper.createDocument();
		try {
			document = saxReader.read(in);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	    return document;
	}

	/**
	 * Rewrites the text of the first processing instruction whose target equals
	 * "mso-infoPathSolution", ignoring case. Every existing href is cut out, then href="value" is
	 * put before name=" or appended at the end. The scan returns the document untouched at the
	 * first content node that is not a DefaultProcessingInstruction, so only leading instructions
	 * are examined. Example: href="abc" name="n" loses href="abc" and its trailing space, then
	 * becomes href="V" name="n".
	 */
	public static Document addHref(Document source,String value)
	{
		String target="";

		for(int i=0;(source.content()!=null)&&(i<source.content().size());i++){
			DefaultProcessingInstruction p;
			try{
				p=(DefaultProcessingInstruction)source.content().get(i);
			}
			catch(Exception e)
			{
				return source;
			}

			target=p.getTarget();
			if (target.equalsIgnoreCase("mso-infoPathSolution"))
			{
				String text=p.getText();
				int beginherf;
				do
				{
					 beginherf=text.indexOf("href=\"");
					if(beginherf>=0)
					{
						// The closing quote is searched from two characters past the opening
						// quote. endherf+2 also removes the one character after that quote,
						// normally the separating space.
						int endherf=text.indexOf('\"', beginherf+8);
						if(endherf>=0)
						{
							// 闭合引号是最后一个字符时其后没有字符可去
							text=text.substring(0, beginherf)+text.substring(Math.min(endherf+2, text.length()));
						}
						else
						{
							// 没有闭合引号：去掉 href 及其后的全部文字
							text=text.substring(0, beginherf);
						}
					}
					else
					{
						break;
					}
				}while(true);
				int index=text.indexOf("name=\"");
				if(index!=-1)
					text=text.substring(0,index)+"href=\""+value+"\" " +text.substring(index);
				else
					text=text+" href=\""+value+"\" ";
				p.setText(text);
				break;
			}
		}
		
		return source;
	}
	
	public static Document addProcessingInstruction(Document document, String target,Map values) {
		  DefaultProcessingInstruction instruc = new DefaultProcessingInstruction(target,values);
	
		  return document;
	}
	/**
	 * 读取document
	 * @param file
	 * @return Document
	 */
	public static Document readDocument(File file)
	{
		SAXReader saxReader=newSaxReader();
	    Document document=DocumentHelper.createDocument();
		try {
			document = saxReader.read(file);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	    return document;
	}
	/**
	 * 输出XML源文件
	 * @param document 文档
	 * @param outFile 输出文件路径
	 */
	public static void writerXML(Document document , String outFile)
	{
		try {
			// Output is encoded as UTF-8 regardless of the platform default; an IOException is
			// only printed.
			Writer fileWriter = new   OutputStreamWriter  (new FileOutputStream(outFile),"utf8");
			
			XMLWriter xmlWriter=new XMLWriter(fileWriter);
			xmlWriter.write(document);
			xmlWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 为InfoPath报表元素添加对应的命名空间
	 */
	public static Document addPrefix(String prefix,Document doc)
	{
		// Renames the root and every descendant element in place, so root becomes my:root for
		// prefix "my". Any exception is swallowed and the same document is returned, possibly only
		// partly renamed.
		try
		{
			Element root=doc.getRootElement();
			root.setName(prefix+":"+root.getName());
			List list=root.elements();
			for(int i=0;i<list.size();i++)
			{
				Element ele=(Element)list.get(i);
				ele.setName(prefix+":"+ele.getName());
				addSonPrefix(prefix,ele);
			}
			return doc;
		}
		catch(Exception e)
		{	
			
		}
		return doc;
	}

	private static void addSonPrefix(String prefix,Element ele)
	{
		// Recurses depth-first through element children only; text and attributes are left alone.
		List list=ele.elements();
		
		for(int i=0;i<list.size();i++)
		{
			Element element=(Element)list.get(i);
			element.setName(prefix+":"+element.getName());
			addSonPrefix(prefix,element);
		}
	}
	
	/**
	 * 把element的所有儿子复制给 ele
	 */
	public static void addSonsElement(Element ele,Element element)
	{
		// Recursively adds one new element under ele for each child of element, carrying its name,
		// attributes and text, so the whole child tree is rebuilt beneath ele.
		List list=element.elements();
		
		for(int i=0;list!=null&&i<list.size();i++)
		{
		 
			Element e=(Element)list.get(i);
			Element newEle=ele.addElement(e.getName());
			newEle.setAttributes(e.attributes());
			newEle.setText(e.getText());
 
			addSonsElement(newEle,e);
		}
	}


	/**
	 * 给xpath加前缀
	 */
	public static String prefixXpath(String xpath,String prefix)
	{
		if(prefix==null||prefix.equals(""))
			return xpath;
		
		// replaceAll treats "/" as a pattern that matches only the slash: "/a/b" with prefix "my"
		// gives "/my:a/my:b".
		return xpath.replaceAll("/","/"+prefix+":");
	}

	/**
	 * 判断当前的xpath是否是有前缀的
	 */
	public static boolean hasPrefix(String xpath)
	{
		return xpath.contains(":");
	}

	public static String getLastName(String xpath)
	{
		// With no slash the index is -1 and the whole string is returned; "/a/b" gives "b".
		int index=xpath.lastIndexOf('/');
		return xpath.substring(index+1);
	}


	/**
	 * 去掉xpath的前缀
	 */
	public static String unPrefixXpath(String xpath)
	{
		// The prefix is read from between the first slash and the first colon, then every
		// "prefix:" is removed: "/my:a/my:b" gives "/a/b". The first colon must come after the
		// first slash, or substring throws.
		int slashIndex=xpath.indexOf('/');
		int colonIndex=xpath.indexOf(':');
		
		if(slashIndex==-1||colonIndex==-1)
			return xpath;
		String prefix=xpath.substring(slashIndex+1,colonIndex);
	
		return xpath.replace(prefix+":","");
	}


	/**
	 * elementName加给前缀
	 */
	public static String prefixElement(String elementName,String prefix)
	{
		if(elementName.contains(":")||prefix==null||prefix.equals(""))
			return elementName;
		
		return prefix+":"+elementName;
	}

	public static List<String> getViewFilesName(Document doc)
	{
		List<String> viewsname=new ArrayList<String>();
		// Only mainpane elements that have a transform attribute contribute, in document order,
		// with duplicates kept.
		List list=doc.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view/xsf:mainpane");
		
		for(int i=0;i<list.size();i++)
		{
			Element ele=(Element)list.get(i);
			
			String s=ele.attributeValue("transform");
			if(s!=null)
			viewsname.add(s);
		}
		
		return viewsname;
	}
	
	/**
	 * 去掉xpath的前缀名称
	 * @param xpath
	 * @return
	 */
	public static String getXpath(String xpath)
	{
		// Removes everything up to and including the first colon, so "my:field" gives "field";
		// null or colon-free input is returned unchanged.
		int colonIndex=-1;
		if(xpath!=null)
			colonIndex=xpath.indexOf(':');
		if(colonIndex!=-1)
			xpath=xpath.substring(colonIndex+1);
		return xpath;
	}
	
	public static void main(String[] args)
	{
		// Builds a sample tree with two children, then prints its path, parent path, prefixed path
		// and a rewritten expression.
		Document doc=Dom4jUtil.createDocument();
		Element ele=doc.addElement("my:aa");
		Element ele1=ele.addElement("天");
		Element ele2=ele.addElement("天");
		String xpath=ele1.getPath();
		List nodes=doc.selectNodes(xpath);
		
		System.out.println(xpath+"  e "+Dom4jUtil.getLastPath(xpath));
		System.out.println(Dom4jUtil.prefixXpath(xpath, "my"));
		System.out.println(Dom4jUtil.rebuildexpress("a:/field1/field2"));
		
		
	}
	
	/**
	 * 转换表达式中带前缀的xpath
	 */
	public static String rebuildexpress(String express)
	{
		 // An expression with no slash is returned unchanged. Otherwise each pass splits the
		 // current remainder at a colon with Util_lbq and rewrites head:trail in the result as
		 // head:[last segment of trail]. It then drops the remainder up to its first colon,
		 // repeating until the colon or slash index is -1.
		 int slashIndex=express.lastIndexOf('/');
		
		 if(slashIndex!=-1)
		 {	 
			int colonIndex=express.indexOf(':');
			String str=express;
			while(colonIndex!=-1&&slashIndex!=-1)
			{
				String head=Util_lbq.upSubString(':', express);
				String trail=Util_lbq.lowSubString(':', express);
				str=str.replace(head+":"+trail,head+":["+trail.substring(trail.lastIndexOf('/')+1)+"]");
				slashIndex=express.lastIndexOf('/');
				express=express.substring(colonIndex+1);
				colonIndex=express.indexOf(':');
			}
			return str;
		}
		 return express;
	}
	
	/**
	 * 获得指定Xpath的Dom节点的属性值
	 * @param xpath
	 * @param attri 属性
	 * @return 属性值列表
	 */
	public static List<String> getDOMAttriVal(Document doc,String xpath,String attri)
	{
		List<Element> eles=doc.selectNodes(xpath);
		List<String> attriValues=new ArrayList<String>();

		// A null selection yields null, not an empty list; every selected node must be an Element,
		// and elements without the attribute are skipped.
		if(eles==null)
			return null;
		for(int i=0;i<eles.size();i++)
		{
			Element ele=eles.get(i);
			String attriValue=ele.attributeValue(attri);
			if(attriValue!=null)
				attriValues.add(attriValue);
		}
		return attriValues;
	}

	/**
	 * 获得type属性等于指定值的叶子节点名称
	 * @param model 文档
	 * @param typeV type属性值
	 * @return 节点名称列表
	 */
	public static List<String> exactExceptionType(Document model,String typeV)
	{
		List<String> exceptionTypes=new ArrayList<String>();
		
		if(model==null)
			return null;
		// Walks every element in document order and keeps the names of leaves, elements with no
		// element children, whose type attribute equals typeV; duplicates are kept. A null model
		// returns null rather than an empty list.
		List<Element>nodes=model.selectNodes("//*");
		for(int i=0;i<nodes.size();i++)
		{
			Element sonEle=nodes.get(i);
			if(sonEle.elements().size()==0)
			{
				String attriValue=sonEle.attributeValue("type");
				if(attriValue!=null&&attriValue.equals(typeV))
					exceptionTypes.add(sonEle.getName());
			}
		}
		return exceptionTypes;
	}

	/**
	 * 获取含有某个属性及值的节点
	 * @param eleList
	 * @param attri
	 * @param value
	 */
	public static Element getElmentByAttri(List eleList,String attri,String value)
	{
		// Returns the first element in list order whose attribute equals value, or null if none
		// does; every entry must be an Element.
		for(int i=0;i<eleList.size();i++)
		{
			Element ele=(Element)eleList.get(i);
			String attriValue=ele.attributeValue(attri);
			if(attriValue!=null&&attriValue.equals(value))
				return ele;
		}
		return null;
	}
	
	/**
	 * 给节点赋值 内容有换行符
	 * @param doc 文档
	 * @param path  xpath
	 * @param text 值
	 */
	public static void setXhtmlElementValue(Document doc,String path,String text)
	{
		// For each match the old content is saved. Then one div in the XHTML default namespace,
		// followed by a newline text node, is added per line of text. Finally the saved content
		// and the new nodes are put back in that order, so the divs follow any existing children.
		Iterator<Element> itr=getElements(doc,path).iterator();
		while (itr.hasNext()) {
			Element element = itr.next();
			List valueList=new ArrayList();
			valueList.addAll(element.content());
			
			element.content().clear();
			String[] strs=text.split("\n");
			byte[] bytes = new byte[2];
			bytes[0] = -62;
			bytes[1] = -96;
			// A line starting with a space has that first space replaced by the string built from
			// these two bytes in the platform default charset. For example "a\n b" gives two divs,
			// the second starting with that string.
			String tag=new String(bytes);
			for (int i = 0; i < strs.length; i++) {
				Element ele=element.addElement("div");
				Namespace namespace = new Namespace("","http://www.w3.org/1999/xhtml");
				ele.content().clear();
				ele.add(namespace);
				if(strs[i].indexOf(" ")==0)
					strs[i]=tag+strs[i].substring(1);
				ele.setText(strs[i]);
				DefaultText defaultText=new DefaultText("\n");
				element.content().add(defaultText);
			}
			
			valueList.addAll(element.content());
			element.content().clear();
			element.content().addAll(valueList);

		}
	}
	
	public static void setElementValue(Document doc,String path,String text)
	{
		// Sets the same text on every match; when nothing matches, nothing changes.
		Iterator<Element> itr=getElements(doc,path).iterator();
		while (itr.hasNext()) {
			Element element = itr.next();
			element.setText(text);
		}
	}

	public static void setElementValue(Document doc,String path,String text,int which)
	{
		List<Element> list = getElements(doc,path);
		// which must lie in 0..size-1, since get throws before the null check is reached.
		Element element = list.get(which);
		if(element!=null)
			element.setText(text);
	}

	public static List<Element> getElements(Document doc,String path)
	{
		// Any Throwable from selection, such as a malformed path, is printed and the empty list is
		// returned. Callers use the nodes as Elements, so the path should select elements.
		List<Element> list = new ArrayList<Element>();
		try {
			list =  doc.selectNodes(path);
	  	} catch (Throwable t) {
			t.printStackTrace();
		}
		return list;
	}

	public static String getElementValue(Document doc,String path)
	{
		String str = "";
		List<Element> list = Dom4jUtil.getElements(doc,path);
		Iterator<Element> itr=list.iterator();
		// With several matches the text of the last one is returned; with none the result stays
		// the empty string.
		while (itr.hasNext()) {
			Element element = itr.next();
			element.getStringValue();
			str = element.getText();
	 
		}
		return str;
	}

	private static void clearSon(Element ele)
	{
		ele.content().clear();
	}

	public static Document togeterDate(Document targetDate,List<Document> dataList,String targetFlag,String dateFlag)
	{
		// targetFlag splits at its last slash: "/root/items/item" gives group "/root/items" and
		// key "item". The group element is emptied, then gets one key element per data document
		// holding the content of that document's dateFlag node. targetFlag must contain a slash,
		// and the group path must match an element.
		String groupFlag=targetFlag.substring(0, targetFlag.lastIndexOf("/"));
		String keyName=targetFlag.substring(targetFlag.lastIndexOf("/")+1);
		Element groupEle=(Element)targetDate.selectSingleNode(groupFlag);
		clearSon(groupEle);
		for(int i=0;i<dataList.size();i++)
		{
			Document data=dataList.get(i);
			Element ele=(Element)data.selectSingleNode(dateFlag);
			togeterDate(ele, groupEle, keyName);
		}
		return targetDate;
	}
	
	private static void togeterDate(Element ele,Element groupEle,String keyName)
	{
		// The content list of the selected node is added to the new child; ele must not be null.
		Element sonele=groupEle.addElement(keyName);
		sonele.content().addAll(ele.content());
	}
}
