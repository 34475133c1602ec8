/*
 * Builds FreeMarker contexts for the signature script and renders script.js in two passes.
 * countTempScriptParameter fills the form-level values and puts the literal texts ${dataBase} and
 * ${fileDateBase} back as values, so the output still contains those placeholders. A later render
 * with countFillScriptParameter supplies them and emits ${cut} unchanged.
 */
package com.briraria.passsyn.xfile.sign;

import freemarker.cache.MruCacheStorage;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;

/**
 * 将处理 js脚本模板 根据条件添加相应的变量 
 * 重要参数:fileBase 工程路径  dataBase 数据路径
 *  dataBase该参数主要是计算出 表单依赖的js文件 在刚开始的时候 需要用识别出来的变量
 * 来填补 在设置js之后 使用离面闭包方法传递参数 即可以在那个时候返回实际的路径 可以参考最新的自动填充功能来进行开发
 * ${fileBase}${dataBase}   
 * signblocks:签名域列表 格式类似于 "A","B","C" 
 * 
 *
 */

public class SignJSDispose {
    /**
	  * 计算模板所需要的参数
	  * @return
	  */
    public Map<String,String> countTempScriptParameter(String sourcePath,Document manDoc){
		 Map<String,String> context = new HashMap<String,String>();
		 
		 ExtractSignRelationInfo extractSignRelationInfo=new ExtractSignRelationInfo();
		 extractSignRelationInfo.setManDoc(manDoc);
		 List<String> list= extractSignRelationInfo.getSignFieldNames();
		
		 // May be null when the manifest yields no signature field names.
		 String signBlocks=this.getSignBlocks(list);
		
		 context.put("fileBase",sourcePath);
		 context.put("MyNameSpace", extractSignRelationInfo.getMynamespace(manDoc));
		 context.put("signblocks",signBlocks);
		 
		 context.put("dataBase", "${dataBase}");
		 context.put("fileDateBase", "${fileDateBase}");
		 
		 return context;
	}
        
   /**
    * 计算 freemarker配置签名value时所需要的参数
    * 即相应的计算出属性值 
    * @param dataDir
    * @return
    */
    public Map<String,String> countFillScriptParameter(String dataDir){
		 Map<String,String> context = new HashMap<String,String>();
		 // Backslashes become forward slashes, so a Windows path is written in the same form as
		 // other paths in the script.
		 dataDir=dataDir.replace('\\', '/');
		 context.put("dataBase",dataDir);
		 context.put("fileDateBase",SignConstant.SIGNPATH);
		 // 表单内字段关系脚本的分隔标记原样保留
		 context.put("cut", "${cut}");
		 return context;
	}
    
    /**
	   * 创建印章相应的脚本文件
	   * @param context
	   * @param modelScriptDir
	   * @param targetDir
	   */
	public void createSignScript(Map<String,String> context,String modelScriptDir, String targetDir ){	 
		// modelScriptDir is the template directory; both the template and the output are named
		// script.js.
		File temFile=new File(modelScriptDir);
		
		    try{       
	    	   
		       // The output goes to targetDir/script.js in UTF-8, replacing any existing file.
		       FileOutputStream out = new FileOutputStream(new File(targetDir,"script.js"));
		       Writer writer = new OutputStreamWriter(out,"UTF-8");	
			   executeFreemarker(context, temFile, "script.js", writer);     
		    }
		    catch(IOException e){
		    	   e.printStackTrace();
		    	   // 脚本没有生成，告知调用者
		    	   throw new RuntimeException(e);
		    }
		    catch(Exception e){
		    	   e.printStackTrace();
		    	   throw new RuntimeException(e);
		    }
	}
	
	/**
	 * Errors are thrown as RuntimeException. The writer is flushed and closed only after a successful render.
	 */
	public void executeFreemarker(Map context,File tempDir,String tempFile,Writer out){
		   
		   try {
			    // A fresh Configuration is created per call, so the template cache (20 strong and
			    // 250 soft entries) lasts only for this render.
			    Configuration cfg = new Configuration();
			    cfg.setDirectoryForTemplateLoading(tempDir);
			    cfg.setObjectWrapper(new DefaultObjectWrapper());
			    cfg.setDefaultEncoding("UTF-8");
			    cfg.setCacheStorage(new MruCacheStorage(20, 250));
			    // tempFile is resolved relative to tempDir.
			    Template temp= cfg.getTemplate(tempFile);

			    temp.process(context, out);
			    out.flush();
			    out.close();
		   }
		   catch (Exception e){	
			   throw new RuntimeException(e);
		   }				
	}
	
	public String getSignBlocks(List<String> list){

		// Joins names as quoted, comma-separated items, so [A, B] becomes "A","B"; null or empty
		// input returns null, not an empty string.
		String signBlocks="";
		if(list==null||list.size()==0){
			return null;
		}
		for(int i=0;i<list.size();i++){
			
			if (i!=0){
				signBlocks=signBlocks+",";
			}
			String signblock=list.get(i);
			signBlocks=signBlocks+"\""+signblock+"\"";
		}		
		return signBlocks;
	}
}
