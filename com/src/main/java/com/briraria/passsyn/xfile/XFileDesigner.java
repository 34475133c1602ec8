/*
 * Resolves infopath/manifest.xsf under the template's work path to an absolute path and passes it
 * to InfoPathUtil.runDesign.
 */
package com.briraria.passsyn.xfile;

import com.briraria.passsyn.xfile.model.InfoPathUtil;

import java.io.File;

/**
 * 用InfoPath设计表单模板
 */
public class XFileDesigner {

	public void design(XFileTemp template) throws Exception {
		String manifest = new File(template.getWorkPath() + "/infopath/manifest.xsf").getAbsolutePath();
		InfoPathUtil.runDesign(manifest);
	}
}
