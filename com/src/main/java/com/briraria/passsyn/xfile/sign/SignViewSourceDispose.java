/*
 * For each signature field name, creates a directory with that name under the work path of
 * xfileData and copies the source view file into it. xfileData must be set before the call.
 */
package com.briraria.passsyn.xfile.sign;

import com.briraria.passsyn.xfile.XFileData;
import com.briraria.passsyn.xfile.model.FileUtil;

import java.io.File;
import java.util.List;

public class SignViewSourceDispose {
	
	private XFileData xfileData;

	public XFileData getXfileData() {
		return xfileData;
	}

	public void setXfileData(XFileData xfileData) {
		this.xfileData = xfileData;
	}
 
	public void disposeSignViewSource(List<String> signFields, String sourceViewPath) {
		// Null or empty field lists return before xfileData is read.
		if (signFields == null || signFields.size()==0) {
			return;
		}
		String dataPath = this.xfileData.getWorkPath();
		for (int i = 0; i < signFields.size(); i++) {
			String signViewPath = dataPath+"/"+signFields.get(i);
			File signViewDir = new File(signViewPath);
			// mkdir creates only the last path level and returns false if the directory already
			// exists; its result is ignored.
			signViewDir.mkdir();
			FileUtil.copyFile(new File(sourceViewPath), signViewDir);
		}
	}

}
