/*
 * Relative workspace paths under "xfile_workspace". The per-template paths keep the literal
 * ${tempId} placeholder, for example "xfile_workspace/work/${tempId}/template", which callers must
 * substitute.
 */
package com.briraria.passsyn.xfile;

public class XFileContants {
	private static final String XFILE_WORKSPACE="xfile_workspace";
	public static final String WORK_DIR=XFILE_WORKSPACE+"/work";
	public static final String SCRIPT_DIR=XFILE_WORKSPACE+"/script";
	
	public static final String INNER_TEMPLATE=XFILE_WORKSPACE+"/template";
	public static final String INNER_TEMPLATE_FTL_DIR=INNER_TEMPLATE+"/ftl";
	
	public static final String TEMPLATE_DIR=WORK_DIR+"/${tempId}/template";
	public static final String XFILE_DATA_DIR=WORK_DIR+"/${tempId}/datas";
	public static final String MISC_TEMPLATE_DIR=WORK_DIR+"/${tempId}/misc-template";
}
