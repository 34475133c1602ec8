/*
 * Tests namespace extraction from a manifest and the generation of signature scripts from template
 * files. testDesignSignScript fills templates in sourceBase and writes them to sourceBase/test.
 * testFillSignScript then uses that test directory as its template source and writes to FillTest.
 * Neither script test asserts anything, so each passes unless an exception is thrown.
 */
package com.briraria.passsyn.xfile.sign.test;

import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.sign.ExtractSignRelationInfo;
import com.briraria.passsyn.xfile.sign.SignJSDispose;

import java.util.Map;

import junit.framework.TestCase;

import org.dom4j.Document;

public class SignJSDisposeTest extends TestCase {
	
	private SignJSDispose signJSDispose = new SignJSDispose();
	
	private ExtractSignRelationInfo extractSignRelationInfo = new ExtractSignRelationInfo();
	
	private String sourceBase = "TestResource/manifestScriptInfo";
	
	public void testGetNameSpace(){
		String manifestPath = sourceBase + "/EmptyFileInfo.xsf";
		Document manDoc = Dom4jUtil.readDocument(manifestPath);
		String namespace = this.extractSignRelationInfo.getMynamespace(manDoc);
		assertEquals("http://schemas.microsoft.com/office/infopath/2003/myXSD/2009-10-16T06:19:01", namespace);
	}
	
	public void testDesignSignScript(){
		String manifestPath = sourceBase + "/EmptyFileInfo.xsf";
		Document manDoc = Dom4jUtil.readDocument(manifestPath);
		// The design parameters are computed from the base location string together with the
		// manifest document.
		Map<String, String> context = this.signJSDispose.countTempScriptParameter("file:///E:/user", manDoc);
		String modelScriptDir = sourceBase;
		String targetDir = sourceBase+"/test";
		this.signJSDispose.createSignScript(context, modelScriptDir, targetDir);
	}
	
	public void testFillSignScript(){
		String manifestPath = sourceBase + "/EmptyFileInfo.xsf";
		Dom4jUtil.readDocument(manifestPath);
		// Fill parameters come from the base location alone; no manifest is passed.
		Map<String, String> context = this.signJSDispose.countFillScriptParameter("file:///E:/user");
		String modelScriptDir = sourceBase+"/test";
		String targetDir = sourceBase+"/FillTest";
		this.signJSDispose.createSignScript(context, modelScriptDir, targetDir);
	}

}
