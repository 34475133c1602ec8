/*
 * Tests detection and addition of signature script entries in a manifest. Four manifests cover the
 * combinations of a script handler and a script file being present or absent. Each test checks
 * both flags first, calls addSignJSInfo and then expects both to be true. The checks after the
 * call read the same in-memory document, so addSignJSInfo must change it in place.
 */
package com.briraria.passsyn.xfile.sign.test;

import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.sign.SignManifestDispose;

import junit.framework.TestCase;

import org.dom4j.Document;

public class SignManifestDisposeTest extends TestCase {

	private SignManifestDispose signManifestDispose = new SignManifestDispose();
	
	private String SourceBase = "TestResource/manifestScriptInfo";
	
	public void testEmptyScriptInfo(){
		String manifestPath = SourceBase + "/EmptyScriptInfo.xsf";
		Document manifestDoc = Dom4jUtil.readDocument(manifestPath);
		// Neither the handler nor the file is declared in this manifest.
		assertEquals(false,signManifestDispose.isDefindSignJSHandle(manifestDoc));
		assertEquals(false,signManifestDispose.isDefineSignJSFile(manifestDoc));
		signManifestDispose.addSignJSInfo(manifestDoc);
		assertEquals(true,signManifestDispose.isDefindSignJSHandle(manifestDoc));
		assertEquals(true,signManifestDispose.isDefineSignJSFile(manifestDoc));
	}
	
	public void testEmptyFileInfo(){
		String manifestPath = SourceBase + "/EmptyFileInfo.xsf";
		Document manifestDoc = Dom4jUtil.readDocument(manifestPath);
		// Here the handler is declared but the file is not.
		assertEquals(true,signManifestDispose.isDefindSignJSHandle(manifestDoc));
		assertEquals(false,signManifestDispose.isDefineSignJSFile(manifestDoc));
		signManifestDispose.addSignJSInfo(manifestDoc);
		assertEquals(true,signManifestDispose.isDefindSignJSHandle(manifestDoc));
		assertEquals(true,signManifestDispose.isDefineSignJSFile(manifestDoc));
	}
	
	public void testEmptyHandInfo(){
		String manifestPath = SourceBase + "/EmptyHandleInfo.xsf";
		Document manifestDoc = Dom4jUtil.readDocument(manifestPath);
		// Here the file is declared but the handler is not.
		assertEquals(false,signManifestDispose.isDefindSignJSHandle(manifestDoc));
		assertEquals(true,signManifestDispose.isDefineSignJSFile(manifestDoc));
		signManifestDispose.addSignJSInfo(manifestDoc);
		assertEquals(true,signManifestDispose.isDefindSignJSHandle(manifestDoc));
		assertEquals(true,signManifestDispose.isDefineSignJSFile(manifestDoc));
	}
	
	public void testFullScriptInfo(){
		String manifestPath = SourceBase + "/fullInfo.xsf";
		Document manifestDoc = Dom4jUtil.readDocument(manifestPath);
		assertEquals(true,signManifestDispose.isDefindSignJSHandle(manifestDoc));
		assertEquals(true,signManifestDispose.isDefineSignJSFile(manifestDoc));
		// Calling addSignJSInfo when both entries already exist must leave both checks true.
		signManifestDispose.addSignJSInfo(manifestDoc);
		assertEquals(true,signManifestDispose.isDefindSignJSHandle(manifestDoc));
		assertEquals(true,signManifestDispose.isDefineSignJSFile(manifestDoc));
	}
}
