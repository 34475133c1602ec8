/*
 * Renders a FreeMarker template, loaded by name from the directory given at construction, with a
 * context map into a writer.
 */
package com.briraria.passsyn.xfile;

import freemarker.cache.MruCacheStorage;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.File;
import java.io.Writer;
import java.util.Map;

public class TemplateEngine {

	File tempDir;
	
	public TemplateEngine(File tempDir){
		this.tempDir = tempDir;
	}
	public  void executeFreemarker(Map context,String tempFile,Writer out) throws Exception
	{
		// A new Configuration is built on every call, so its MRU cache holds templates only for
		// that call. The writer is flushed and closed afterwards, so callers cannot write to it
		// again.
		Configuration cfg = new Configuration();              
		cfg.setDirectoryForTemplateLoading(tempDir); 
		cfg.setObjectWrapper(new DefaultObjectWrapper());
		cfg.setCacheStorage(new MruCacheStorage(20,250));
		Template temp = cfg.getTemplate(tempFile);
		temp.process(context, out);
		out.flush();
		out.close();
	}
}
