/*
 * Adds signature support to a form whose files sit under basePath. disposeSign reads template.xml,
 * sampledata.xml, myschema.xsd and manifest.xsf, and init scans the template for elements whose
 * path ends with signFlag. For each such field, init records its path in signList, a generated
 * block name in signatureList and the block's location in signMap. Every dispose method reads
 * these three collections, so init must run first. The dispose methods then delete any earlier
 * signature container in each document and rebuild it from that state, and disposeSign writes all
 * four files back only when at least one field was found.
 */
package com.briraria.passsyn.xfile.sign;

import com.briraria.passsyn.xfile.Dom4jUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
*  此类主要用来实现任意的 xfd中表单的签名域识别并自动完成签名定义
* 使用时只要传递相应的表单的基础路径那么所有步数均自动处理
*/

public class FormAutoSign {
	
	
	/**
	 * 签名域特征
	 */
	private String signFlag ="_签名域";
	
	/**
	 * 表单中是否存在需要签名的签名域
	 */
   private boolean isWantToSign;
   
   /**
	 * signMode 签名模式 
	 * single 单次签名
	 * multiple 多次签名
	 */
	private String signMode="single";
	
	/**
	 * 表单签名域parent xml对象标签名称
	 */
	private String signature="my:signatures1";
	
	
	/**
	 * 表单签名标签
	 */
	private List<String> signatureList =new ArrayList<String>(); 
	
	/**
	 * 签名域和签名域路径对应的关系
	 */
	
	private Map<String,String> signMap= new HashMap<String,String>();
	
	/**
	 * 签名域列表 里面存放的是 签名域路径
	 */
	private List<String> signList=new ArrayList<String>();
	
	/**
	 * xsf文件路径
	 */
	private String basePath;
	
	/**
	 * Call this before init, because init matches element paths against this suffix.
	 */
	public void setSignFlag(String signFlag){
		this.signFlag=signFlag;
	}
	
	public String getSignFlag(){
		return signFlag;
	}
	
	public boolean isWantToSign() {
		return isWantToSign;
	}

	public void setWantToSign(boolean isWantToSign) {
		this.isWantToSign = isWantToSign;
	}

	public void setSignMode(String signMode){
		this.signMode=signMode;
	}
	
	public String getSignMode(){
		return signMode;
	}
	
	public String getSignature() {
		return signature;
	}

	/**
	 * Set this before init, since init copies the current value into each signatureLocation path
	 * stored in signMap.
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	
	
	public void setSignatureList(List<String> signatureList) {
		this.signatureList = signatureList;
	}

	public List<String> getSignatureList() {
		return signatureList;
	}


	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public FormAutoSign(String basePath){
		this.basePath=basePath;
	}
	/**
	 * 初始化
	 * 判断 是否存在签名域
	 * 初始化签名的其他属性
	 */
	public void init(Document templateDoc){
		// Covers every element in the template in document order, so blocks are numbered in the
		// order the signature fields appear.
		List<Element> allEleList = templateDoc.selectNodes("//*");
		// Numbering starts at 2 so that, with the default parent name my:signatures1, no child
		// block gets the parent's name: the first field gets my:signatures2, the next
		// my:signatures3.
		int i=2;
		boolean isSign=false;
		for(Element ele:allEleList){
			// dom4j returns the element's prefixed XPath, e.g. /my:myFields/my:approve_签名域 for a
			// field directly under the root; only this suffix test decides whether it is a
			// signature field.
			String path=ele.getPath();
			if(path.endsWith(this.getSignFlag())){
				// The lists are only appended to and never reset, so calling init again on the
				// same instance adds a second set of entries.
				this.signList.add(path);
					//加入签名块
				    String signSingleKey="my:signatures"+i;
				    signatureList.add(signSingleKey); 
				    // The location assumes the root is my:myFields; with the defaults, the first
				    // field maps to /my:myFields/my:signatures1/my:signatures2.
				    String signKey="/my:myFields/"+signature+"/"+signSingleKey;
				    signMap.put(path, signKey);
				    i++;
				    isSign=true;
			}
		}
		// Stays false when no element matched, and then disposeSign writes nothing.
		this.setWantToSign(isSign);
	}
	
	/**
	 * 处理公共部分 manifest.xsf
	 * @param manifestDoc
	 */
	public Document disposeManifest(Document manifestDoc){

		Element rootEle=manifestDoc.getRootElement();
		Element docSignaturesEle=null;
		try{
			// A lookup failure, such as an unbound xsf prefix, is swallowed and treated like an
			// absent element.
			docSignaturesEle=(Element)manifestDoc.selectSingleNode("/xsf:xDocumentClass/xsf:documentSignatures");
		}catch(Exception e){	
		}
		if(docSignaturesEle!=null)		//删除documentSignatures结点
			rootEle.remove(docSignaturesEle);
		
		// The old element is removed and a fresh one is appended at the end of the root, so
		// rerunning does not stack duplicate signedDataBlock entries.
		docSignaturesEle=rootEle.addElement("xsf:documentSignatures");
		addSignedDataBlock(docSignaturesEle);
		return manifestDoc;
	}
	

	
	/**
	 * 增加每个单独的signedDataBlock
	 * @param docSignaturesEle
	 */
	public void addSignedDataBlock(Element docSignaturesEle){
		 // With no fields, the new documentSignatures element stays empty.
		 if(this.signList.size()==0){
			 return ;
		 }
		 
		for(Iterator<String> iterator = signList.iterator();iterator.hasNext();){
			 	String data = iterator.next();  //原形式为/my:myFields/my:field等
			 	// The name is the text after the last colon: /my:myFields/my:approve_签名域 gives
			 	// approve_签名域.
			 	String name=data.substring(data.lastIndexOf(':')+1);
			 	String signLocation=signMap.get(data);
				Element docSignatureEle = docSignaturesEle.addElement("xsf:signedDataBlock");
				docSignatureEle.addAttribute("name",name);
				docSignatureEle.addAttribute("data",data);
				docSignatureEle.addAttribute("signatureLocation", signLocation);
				docSignatureEle.addAttribute("mode", signMode);
				// Each block gets an empty xsf:message child.
				docSignatureEle.addElement("xsf:message");
		}
	}
	

	/**
	 * 公共部分 myschema.xsd 
	 * @param schemaDoc
	 */
	
	public Document disposeSchema(Document schemaDoc){
		// The schema must declare a top-level myFields element with complexType and sequence
		// children; the chained lookups below depend on all three.
		Element ele=(Element)schemaDoc.selectSingleNode("/xsd:schema/xsd:element[@name='myFields']");
		Element typeEle=ele.element("complexType");
		Element sequenceEle=typeEle.element("sequence");

		Element rootEle=schemaDoc.getRootElement();
		
		Element signRefEle=null;
		try{
			// Any exception in this scan ends it, leaving signRefEle as it was at that point.
			List<Element> eleList= sequenceEle.elements("element");
			for(Element signele:eleList){
				 String refAttr=signele.attributeValue("ref");
						 if(refAttr.equals(this.getSignature())){		
							 signRefEle=signele;
							 break;
						 }
			}
		}catch(Exception e){
		}
		if(signRefEle!=null){						
			sequenceEle.remove(signRefEle);
			// For my:signatures1, this removes the top-level xsd:element named signatures1, which
			// is the container declaration built by an earlier run.
			String signatureName=this.getSignature().substring(this.getSignature().lastIndexOf(':')+1);
			removeSchemaSign(rootEle,signatureName);
		}
		// The reference is appended back at the end of the myFields sequence, whether or not one
		// was removed.
		signRefEle=sequenceEle.addElement("xsd:element");
		signRefEle.addAttribute("ref", this.getSignature());
		
		Element schemaEle=(Element)schemaDoc.selectSingleNode("/xsd:schema");
		// A new container declaration whose sequence will hold one ref for each generated block.
		Element signEle=schemaEle.addElement("xsd:element");
		signEle.addAttribute("name",this.getSignature().substring(this.getSignature().lastIndexOf(':')+1));
		Element signComplexEle=signEle.addElement("xsd:complexType");
		Element signSequenceEle=signComplexEle.addElement("xsd:sequence");
		for(String signatureStr:signatureList){
			//去除颗粒 不能重复定义
			String signatureName=signatureStr.substring(signatureStr.lastIndexOf(':')+1);
			removeSchemaSign(rootEle,signatureName);
			// Each block gets a ref inside the container and its own top-level declaration.
			addSchemaRefSign(signSequenceEle,signatureStr);
			addSchemaNameSign(schemaEle,signatureStr);
		}
		 return schemaDoc;
	}
	
	public void removeSchemaSign(Element ele,String signature){
		// The XPath is absolute, so it searches the whole schema regardless of ele, and only the
		// first match is removed; the removal takes effect only when that match is a direct child
		// of ele.
		Element sonele =(Element)ele.selectSingleNode("/xsd:schema/xsd:element[@name='"+signature+"']");
		
		if(sonele!=null){
			ele.remove(sonele);
		}
	}
	
	
	public void addSchemaRefSign(Element ele,String signature){
		Element signEle=ele.addElement("xsd:element");
		signEle.addAttribute("ref",signature);
	}
	
	

	
	public void addSchemaNameSign(Element ele,String signature){
		Element element=ele.addElement("xsd:element");
		element.addAttribute("name",signature.substring(signature.lastIndexOf(':')+1));
		Element complexTypeEle=element.addElement("xsd:complexType");
		Element sequenceEle=complexTypeEle.addElement("xsd:sequence");
		// An xsd:any from the XML Signature namespace, with lax processing and zero or more
		// occurrences, lets the block hold signature elements without declaring them.
		Element anyEle=sequenceEle.addElement("xsd:any");
		anyEle.addAttribute("minOccurs", "0");
		anyEle.addAttribute("maxOccurs", "unbounded");
		anyEle.addAttribute("namespace", "http://www.w3.org/2000/09/xmldsig#");
		anyEle.addAttribute("processContents", "lax");
	}

	public Document disposeTemple(Document templateDoc){
//		 template.xml 描述清除原有的签名块 再重新创建一个签名块
		Element rootEle=templateDoc.getRootElement();
		Element signEle = null;
		try{
			String signName=this.getSignature().substring(this.getSignature().lastIndexOf(':')+1);
			// Looked up by local name, e.g. signatures1 for my:signatures1; any earlier container
			// is removed so the rebuilt one lists only the current blocks.
			signEle=rootEle.element(signName);
		}catch(Exception e){
		}
		if(signEle!=null){
			rootEle.remove(signEle);
		}
		 signEle=rootEle.addElement(this.getSignature());
		 // Adds one empty child per block in signatureList order, matching the schema sequence.
		 for(int i=0;i<signatureList.size();i++){
			 String signblock=signatureList.get(i);
			 signEle.addElement(signblock);
		 }
		  
		 return templateDoc;
	}
    
	public Document disposeSimple(Document simpleDoc){
		// sampledata.xml 清除原有的签名块 再重新创建一个签名块
		Element rootEle=simpleDoc.getRootElement();
		Element signEle = null;
		try{
			// Performs the same rebuild as disposeTemple, applied to the sample data.
			String signName=this.getSignature().substring(this.getSignature().lastIndexOf(':')+1);
			signEle=rootEle.element(signName);
		}catch(Exception e){
		}
		if(signEle!=null){
			rootEle.remove(signEle);
		}
		
		 signEle=rootEle.addElement(this.getSignature());
		 for(int i=0;i<signatureList.size();i++){
			 String signblock=signatureList.get(i);
			 signEle.addElement(signblock);
		 }
		 return simpleDoc; 
	}
	/**
	 * 整体签名处理处理
	 * 
	 */
	public void disposeSign(){
		
		
		// All four files are read before init, even when the form turns out to have no signature
		// fields.
		Document templateDoc=Dom4jUtil.readDocument(basePath+"/template.xml");
		Document simpleDoc=Dom4jUtil.readDocument(basePath+"/sampledata.xml");
		Document schemaDoc=Dom4jUtil.readDocument(basePath+"/myschema.xsd");
		Document manifestDoc=Dom4jUtil.readDocument(basePath+"/manifest.xsf");
		init(templateDoc);
		if(isWantToSign()){
		// Each dispose method changes its document in place; the order among them does not matter,
		// only that init has already run.
		disposeManifest(manifestDoc);
		disposeSchema(schemaDoc);
		disposeSimple(simpleDoc);
	    disposeTemple(templateDoc);
	    //writer document
	    Dom4jUtil.writerXML(manifestDoc, basePath+"/manifest.xsf");
	    Dom4jUtil.writerXML(schemaDoc, basePath+"/myschema.xsd");
	    Dom4jUtil.writerXML(templateDoc, basePath+"/template.xml");
	    Dom4jUtil.writerXML(simpleDoc, basePath+"/sampledata.xml");
		}
	}
	
	
	/**
	 * 测试
	 * @param args
	 */
	public static void main(String[] args){
		
		// Manual run against a local form folder.
		String basePath="C:/Documents and Settings/exampleuser/桌面/新建文件夹/1/3";
		FormAutoSign formAutoSign=new FormAutoSign(basePath);
		formAutoSign.disposeSign();
	}
}
