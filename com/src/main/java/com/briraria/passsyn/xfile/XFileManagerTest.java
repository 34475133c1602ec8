/*
 * JUnit 3 test that designs the SpareOrder template, fills it with no access control, and prints
 * the HTML of the resulting form data.
 */
package com.briraria.passsyn.xfile;

import junit.framework.TestCase;

public class XFileManagerTest extends TestCase{

	public void testGetHtml(){

		XFileTemp template=new XFileTemp("SpareOrder",true);
		
		try {
			XFileManager.design(template);
		} catch (Exception e) {
			e.printStackTrace();
		}
		XFile xfile=new XFile(template,null);
		
		XFileManager.fill(xfile,null);
		
		System.out.println(xfile.getData().getHtml());
	}
}
