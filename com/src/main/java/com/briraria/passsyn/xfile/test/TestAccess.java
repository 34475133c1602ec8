/*
 * Small drivers around XFileManager: design wraps an id in an XFileTemp and passes it to
 * manager.design, fill builds an XFileTemp, XFileData and XFile for an id, reads view1.xsl from
 * the template's infopath folder and runs manager.fill in the FILL state, and main imports one
 * .xsn file as a template under a fixed key.
 */
package com.briraria.passsyn.xfile.test;

import com.briraria.passsyn.xfile.AccessControl;
import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.FormState;
import com.briraria.passsyn.xfile.XFile;
import com.briraria.passsyn.xfile.XFileData;
import com.briraria.passsyn.xfile.XFileManager;
import com.briraria.passsyn.xfile.XFileResult;
import com.briraria.passsyn.xfile.XFileTemp;

import java.io.File;

public class TestAccess {

	public static void design(String id, boolean encrypt) {
		XFileManager manager = new XFileManager();
		XFileTemp temp = new XFileTemp(id,encrypt);
		
		try {
			// A failure is only printed, and the id is still written out afterwards.
			manager.design(temp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println(temp.getId());
	}
	
	public static void fill(String id) {
		XFileManager manager = new XFileManager();
		XFileTemp temp = new XFileTemp(id, false);
		XFileData xd = new XFileData(temp);
		XFile xfile = new XFile(temp, xd);
		// fill is called with a null AccessControl.
		AccessControl accessControl = null;
		
		String filename = new File(temp.getWorkPath()
                + "/infopath/view1.xsl").getAbsolutePath();
		
		Dom4jUtil.readDocument(filename);
		
		XFileResult result = manager.fill(xfile,accessControl,new FormState(FormState.State.FILL));
		
		System.out.println("eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
		
		System.out.println(
				"result is "+result.getState()
		);
	}

	public static void main(String[] args) {
		String fileSrc = "E:/documents/我的工作/qbqe/work/打印岗位职责/岗位责任书.xsn";
		XFileManager.importTemplate("PRINT_TEMPLATE_STATION_MANULE_FUNCTION_AND_RANG", fileSrc);
	}
}
