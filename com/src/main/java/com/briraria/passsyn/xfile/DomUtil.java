/*
 * Wraps the JDK DOM parser and XSLT transformation. A single static factory and builder, with
 * external entities and external DTD loading switched off, are set up when the class loads and
 * shared by every call. If the builder cannot be created, db stays null. A parse failure is
 * printed and returns null.
 */
package com.briraria.passsyn.xfile;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DomUtil {

	private static DocumentBuilderFactory bf=DocumentBuilderFactory.newInstance();
	private static DocumentBuilder db;
	static
	{
		//禁用外部实体
		try {
			bf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			bf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			bf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			db=bf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	public static Document createNewDocument(){
		return db.newDocument();
	}
	
	public static Document createDocument(InputStream in){
		try {
			return db.parse(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	public static void dupElement(Element source,Element target){
		
	}
	
	public static void main(String[] args) {
		Document orgin;
		try {
			orgin = createNewDocument();
			Element data = orgin.createElement("ee");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}
	
	public static void transform(String src,String xsl,String target){
		// This system property is JVM-wide, so every later TransformerFactory.newInstance call in
		// the process also picks the Saxon implementation.
		System.setProperty("javax.xml.transform.TransformerFactory","net.sf.saxon.TransformerFactoryImpl");
        //创建转换器工厂
        try {
			TransformerFactory transformerFactory =
			    TransformerFactory.newInstance();
			//从XSL文件获得Source流
			StreamSource xstl = new StreamSource(new File(xsl));
			Transformer transformer = transformerFactory.
			        newTransformer(xstl);
			//这里StreamSource可以接收一个URI
    		
			StreamSource source = new StreamSource(src);
			//这里StreamResult提供一个URI的方式去实例化
			StreamResult result = new StreamResult(target);
			// The stylesheet is opened as a file, while src and target are taken as URIs or system
			// ids.
			transformer.transform(source, result);
		} catch (Exception e) {
			e.printStackTrace();
			// 转换失败：不能当作已生成HTML，交给调用方
			throw new RuntimeException(e);
		}
		
		
	}
}
