/*
 * Reads the form manifest and pulls out its signature definitions: each child of
 * xDocumentClass/documentSignatures supplies a name, a data path and a signatureLocation. The
 * manifest comes from setManDoc or, on first use, from infopath/manifest.xsf under the XFileTemp
 * work path, so fileTemp must be set when no document was given. isEnSignForm gates every
 * extraction and also loads the document. Names and paths are cached in fields, and the
 * name-to-location map has the shape DisposeSignDate takes as its signBlockMap.
 */
package com.briraria.passsyn.xfile.sign;

import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.XFileTemp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class ExtractSignRelationInfo{
 	
	private XFileTemp fileTemp;
	/**
	 * Loaded lazily by getManDoc; a document given through setManDoc is used as is, and fileTemp
	 * is then not read.
	 */
	private Document manDoc = null;
	/**
	 * Caches for the extractions; once non-null they are returned unchanged, so a later setManDoc
	 * does not refresh them.
	 */
	private Map<String, String> signBlockMap = null;
	private List<String> signFieldNames = null;
	private List<String> signBlockPaths = null;
	
	private Map<String, String> getSignBlockMap() { 
		if (signBlockMap != null) {
			return signBlockMap;
		}
		this.signBlockMap = AccountSignBlockMap();
		return signBlockMap;
	}
	
	public void setFileTemp( XFileTemp fileTemp ){
		this.fileTemp = fileTemp ;
	}

	public XFileTemp getFileTemp(){
		return fileTemp ;
	}
	
	public void setManDoc(Document manDoc) {
		this.manDoc = manDoc;
	}

	public Document getManDoc() {
		if (manDoc == null) {
			String manPath = fileTemp.getWorkPath() + "/infopath/manifest.xsf";
			manDoc = Dom4jUtil.readDocument(manPath);
		}
		return manDoc ;
	}

	/**
	 * A form qualifies only if the root xDocumentClass has a documentSignatures child, and any
	 * failure gives false. Because this call goes through getManDoc, the methods below can read
	 * manDoc directly once it has returned true.
	 */
	public boolean isEnSignForm() {
		//判断当前表单是否是电子签名表单
		//是否包含签名字段为依据
		try {
			Element ele = (Element) getManDoc().selectSingleNode("/xsf:xDocumentClass");
			Element signEle = ele.element("documentSignatures");
			return signEle == null ? false : true;
		}catch (Exception e) {
			return false;
		}
	}


	/**
	 * Collects each child's data attribute in document order; a child without it adds null,
	 * because attributeValue returns null rather than throwing.
	 */
	public List<String> getSignBlockPaths() {
		//获取签名字段对应的签名内容路径
		if( signBlockPaths != null  ){
			return signBlockPaths;
		}
		signBlockPaths = new ArrayList<String>() ;
		
		if( !isEnSignForm() ){
			return signBlockPaths;
		}
		
		Element ele = (Element) manDoc.selectSingleNode("/xsf:xDocumentClass/xsf:documentSignatures");	
 		List<Element> signEles = ele.elements();
 		if( signEles == null || signEles.size() == 0 ){
 			return signBlockPaths;
 		}
 		
 		Element signEle ;
 		for( int i = 0; i < signEles.size(); i++ ){
 			signEle = signEles.get(i) ;
 			try{
 				String signPath = signEle.attributeValue("data");
 				signBlockPaths.add( signPath );
 			}catch (Exception e) {
			} 				
 		}
 		return signBlockPaths; 		
	}
	
	
	/**
	 * Same walk over the name attribute. The empty list is cached as well, so a form without
	 * signatures is checked only once.
	 */
	public List<String> getSignFieldNames() {
		List<String> signNames = new ArrayList<String>();
		if( signFieldNames != null ){
			return signFieldNames ;
		}
		
		if( !isEnSignForm() ){
			signFieldNames = signNames ;
			return signNames ;
		}
		
 
		Element ele = (Element) manDoc.selectSingleNode("/xsf:xDocumentClass/xsf:documentSignatures");	
 		List<Element> signEles = ele.elements();
 		if( signEles == null || signEles.size() == 0 ){
 			signFieldNames = signNames ;
 			return signNames ;
 		}
 		
 		Element signEle ;
 		for( int i = 0; i < signEles.size(); i++ ){
 			signEle = signEles.get(i) ;
 			try{
 				String signName = signEle.attributeValue("name") ;
 				signNames.add( signName );
 			}catch (Exception e) {
			}
 		}
 		signFieldNames = signNames ;
 		return signNames ;
	}
	
	/**
	 * Maps each child's name to its signatureLocation and is recomputed on every call;
	 * getSignBlockMap caches the result. With duplicate names, the last location wins.
	 */
	public Map<String, String> AccountSignBlockMap() {
		Map<String, String> signBlockMap = new HashMap<String, String>();
		if( !isEnSignForm() ){
			return signBlockMap ;
		}
		
 
		Element ele = (Element) manDoc.selectSingleNode("/xsf:xDocumentClass/xsf:documentSignatures");	
 		List<Element> signEles = ele.elements();
 		if( signEles == null || signEles.size() == 0 ){
 			return signBlockMap ;
 		}
 		
 		Element signEle ;
 		for( int i = 0; i < signEles.size(); i++ ){
 			signEle = signEles.get(i) ;
 			try{
 				String signName = signEle.attributeValue("name") ;
 				String signBlock = signEle.attributeValue("signatureLocation");
 				signBlockMap.put( signName , signBlock );
 			}catch (Exception e) {
			}
 		}
		return signBlockMap;				
	}	
	
	/**
	 * Returns the URI bound to the prefix my on the given document's root. If the prefix is
	 * undeclared, getNamespaceForPrefix gives null and the catch returns null.
	 */
	public String getMynamespace(Document manDoc) {
		// 获取前缀 my 对应的名称空间URI
		 try {
			 Element rootEle = manDoc.getRootElement(); 
			 Namespace namespace = rootEle.getNamespaceForPrefix("my");
			 return namespace.getURI();
		 } catch (Exception e) {
			 return null;
		 }
	}	
	
	
	/**
	 * Reads a fixed manifest, runs each extraction once and prints the time in milliseconds before
	 * and after.
	 */
	public static void main(String[] args) {
		Calendar calendar = Calendar.getInstance() ;
		System.out.println( calendar.getTimeInMillis() );
		
		ExtractSignRelationInfo extractSignRelationInfo = new ExtractSignRelationInfo();
		Document manDoc = Dom4jUtil.readDocument("C:/Documents and Settings/sampleuser/" +
				"My Documents/测试表单安全性/定签名角本模型/manifest.xsf") ;
		extractSignRelationInfo.setManDoc( manDoc );
		extractSignRelationInfo.getSignFieldNames() ;
		extractSignRelationInfo.getSignBlockMap() ;
		System.out.println( extractSignRelationInfo.isEnSignForm() );
		extractSignRelationInfo.getSignBlockPaths() ;
		
		calendar = Calendar.getInstance() ;
		System.out.println( calendar.getTimeInMillis() );
	}



}
