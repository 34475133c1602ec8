/*
 * Makes sure manifest.xsf refers to script.js in two places: as a package file with scriptType
 * userEvents and as a script source. addSignJSInfo checks each with its own XPath and adds only
 * what is missing, so calling it again on the same document adds nothing new.
 */
package com.briraria.passsyn.xfile.sign;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 
 * 主要判断各个xsf、file中是否包含js文件及其对应的script标签，
 * 如果没有包含需要在其中添加 签名块js脚本相应的信息
 *
 */

public class SignManifestDispose {
	/**
	 * 判断manifest中是否定义js文件标签
	 * @param manifestDoc
	 * @return
	 */
    public boolean isDefineSignJSFile(Document manifestDoc){
		 List fileList=manifestDoc.selectNodes("/xsf:xDocumentClass/xsf:package/xsf:files/xsf:file");
		 boolean fileFlag=false;
		 // Matches the name attribute exactly; one match is enough, and later files do not change
		 // the result.
		 for(int i=0;fileList!=null&&i<fileList.size();i++){
			 Element fileEle=(Element)fileList.get(i);
			 String filename=fileEle.attributeValue("name");
			 if(filename!=null&&filename.equals("script.js")){
				 fileFlag=true;
			 }
		 }
		 return fileFlag;
	 }
	 
    /**
	 * 判断manifest中是否定义js脚本的对应信息
	 * @param manifestDoc
	 * @return
	 */
    public boolean isDefindSignJSHandle(Document manifestDoc){
		 boolean handleFlag=false;
		 List<Element> handleScriptList=manifestDoc.selectNodes("/xsf:xDocumentClass/xsf:scripts/xsf:script");
		  // Matches the src attribute exactly against script.js.
		  for(int i=0;i<handleScriptList.size();i++){
			  Element handleEle= handleScriptList.get(i);
			  String scriptName=handleEle.attributeValue("src");
			  if(scriptName!=null&&scriptName.equals("script.js")){
				  handleFlag=true;
			  }
		  } 
		  return handleFlag;
	 }
	
	 /**
	  * 
	  * 添加js脚本相应的信息
	  * @param manifestDoc
	  */
   public void addSignJSInfo(Document manifestDoc){   
	   if(!this.isDefineSignJSFile(manifestDoc)){
		   addSignJSFileInfo(manifestDoc);
	   }   
	   if(!this.isDefindSignJSHandle(manifestDoc)){
		  addSignJSHandleInfo(manifestDoc);
	   }
   }
   
   /**
    * 在manifest中添加js文件标签
    * @param manifestDoc
    */
   private void addSignJSFileInfo(Document manifestDoc){
	   Element filesEle=null;
	   try{
	       // When the package has no files element, the lookup yields null and the caught
	       // exception leaves the manifest unchanged.
	       filesEle=(Element)manifestDoc.selectSingleNode("/xsf:xDocumentClass/xsf:package/xsf:files");
	       Element fileEle=filesEle.addElement("xsf:file");
		   fileEle.addAttribute("name", "script.js");
		   Element filePropertiesEle=fileEle.addElement("xsf:fileProperties");
		   Element propertyEle=filePropertiesEle.addElement("xsf:property");
		   propertyEle.addAttribute("name","scriptType" );
		   propertyEle.addAttribute("type", "string");
		   propertyEle.addAttribute("value", "userEvents");
	   }catch(Exception e){	   	  
	   }
   }
   /**
    * 在manifest中添加js脚本的对应信息
    * @param manifestDoc
    */
   private void addSignJSHandleInfo(Document manifestDoc){

	   Element scriptsEle=null;
       try{
           scriptsEle=(Element)manifestDoc.selectSingleNode("/xsf:xDocumentClass/xsf:scripts");
       }catch(Exception e){  	   	   
       }
  	   // With an existing scripts section, only the script entry is appended; otherwise a new
  	   // section with jscript language and script timeout enforcement is added at the end of the
  	   // root.
  	   if(scriptsEle!=null){   		  
 		   Element scriptEle=scriptsEle.addElement("xsf:script");
 		   scriptEle.addAttribute("src", "script.js");
  	   }else{
 		   Element rootEle=manifestDoc.getRootElement();
 		   scriptsEle=rootEle.addElement("xsf:scripts");
 		   scriptsEle.addAttribute("language", "jscript");
 		   scriptsEle.addAttribute("enforceScriptTimeout", "yes");
 		   Element scriptEle=scriptsEle.addElement("xsf:script");
 		   scriptEle.addAttribute("src", "script.js");  		   
  	   }	   
   }  
}
