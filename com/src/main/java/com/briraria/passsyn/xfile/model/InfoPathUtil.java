/*
 * Drives InfoPath through external processes. runFill, runView and runViewWithInfoPath share one
 * sequence: run fill.vbs on blank.xsn through cscript and wait, rewrite the activity's data.xml so
 * Dom4jUtil.addHref points it at the template's manifest.xsf, open it in an embedded window or a
 * separate infopath process, then run rollback.vbs. runDesign opens a template in design mode and
 * waits until the file can be opened again. Script and template paths are relative to the working
 * directory, under xfile_workspace.
 */
package com.briraria.passsyn.xfile.model;

import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.XFile;
import com.briraria.passsyn.xfile.XFileResult;

import java.io.File;
import java.io.FileOutputStream;

import org.dom4j.Document;

public class InfoPathUtil {
	/**
	 * Blocks until cscript exits; failures are only printed, so callers go on either way.
	 */
	private static void resetUI() {
		String template = new File("xfile_workspace/template", "blank.xsn")
				.getAbsolutePath();
		String script_file = new File("xfile_workspace/script", "rollback.vbs")
				.getAbsolutePath();
		System.out.println("cscript  " + script_file + " "+template);
		try {
			// 参数逐个传入，路径中有空格也不被拆开
			Process process = Runtime.getRuntime().exec(new String[] {
					"cscript", script_file, template });
			int exit_code = process.waitFor();

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("resetUI is finished! ");

	}
	/**
	 * design picks design.vbs over fill.vbs; every caller in this class passes false.
	 */
	private static void initialUI(boolean design) {
		String template = new File("xfile_workspace/template", "blank.xsn")
				.getAbsolutePath();
		String script_file = "";
		if (design)
			script_file = new File("xfile_workspace/script", "design.vbs")
					.getAbsolutePath();
		else
			script_file = new File("xfile_workspace/script", "fill.vbs")
					.getAbsolutePath();

		try {
			Process process = Runtime.getRuntime().exec(new String[] {
					"cscript", script_file, template });
			int exit_code = process.waitFor();

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("initialDesignUI is finished! ");

	}

	public static void runDesign(String templateName) throws Exception {
		String[] cmd = { "cmd", "/c", "start", "/WAIT", "infopath", "/design", templateName };
		try {
			Process process = Runtime.getRuntime().exec(cmd);
			// start /WAIT 使 cmd 等到设计器关闭才结束
			process.waitFor();
			// Pauses one second before polling the template file.
			Thread.currentThread().sleep(1000);

			// InfoPath 关闭前模板文件被占用，打开失败则继续等待
			boolean fileNotUsed = true;
			// Retries every three seconds until the template opens in append mode; an exception
			// outside this inner try ends the wait silently through the empty outer catch.
			while (fileNotUsed) {
				File file = new File(templateName);

				try {
					// 只打开不写入，不改动模板文件
					FileOutputStream out = new FileOutputStream(file, true);
					out.close();
				} catch (Exception e) {
					fileNotUsed = true;
					Thread.currentThread().sleep(3000);
					continue;
				}
				fileNotUsed = false;
				System.out.println("infopath is  close");
			}

		} catch (Exception e) {

		}

		System.out.println("infopath design  is finished! ");

	}

	public static void runViewWithInfoPath(XFile xfile) {

		initialUI(false);

		String data_file = xfile.getData().getWorkPath() + "/data.xml";
		String xsfFile = xfile.getTemplate().getWorkPath()
				+ "/infopath/manifest.xsf";

		// data.xml is rewritten in place before launch so InfoPath opens it with the template
		// named in manifest.xsf.
		Document source = Dom4jUtil.readDocument(data_file);
		source = Dom4jUtil.addHref(source, new File(xsfFile).getAbsolutePath());
		Dom4jUtil.writerXML(source, data_file);

		String[] cmd = { "cmd", "/c", "start", "/WAIT", "infopath", data_file,
				"/cache", "ClearAll" };
		try {
			Process process = Runtime.getRuntime().exec(cmd);
			int exit_code = process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// rollback the infopathUI
		resetUI();
	}

	public static void runView(XFile xfile) {

		initialUI(false);

		String data_file = xfile.getData().getWorkPath() + "/data.xml";
		String xsfFile = xfile.getTemplate().getWorkPath()
				+ "/infopath/manifest.xsf";

		Document source = Dom4jUtil.readDocument(data_file);
		source = Dom4jUtil.addHref(source, new File(xsfFile).getAbsolutePath());
		Dom4jUtil.writerXML(source, data_file);
		// startInfoParth blocks until the user closes the window, so resetUI runs only afterwards.
		InfoPathStart infoPathStart = new InfoPathStart();
		infoPathStart.startInfoParth(xfile, false);

		System.out.println("infopath runFill  is finished! ");

		// rollback the infopathUI
		resetUI();
	}

	public static XFileResult runFill(XFile xfile) {
		initialUI(false);

		String data_file = xfile.getData().getWorkPath() + "/data.xml";
		String xsfFile = xfile.getTemplate().getWorkPath()
				+ "/infopath/manifest.xsf";

		Document source = Dom4jUtil.readDocument(data_file);
		source = Dom4jUtil.addHref(source, new File(xsfFile).getAbsolutePath());
		Dom4jUtil.writerXML(source, data_file);
		InfoPathStart infoPathStart = new InfoPathStart();
		// true adds the Finish button, so the result is FINISH if it was pressed and SAVE
		// otherwise.
		infoPathStart.startInfoParth(xfile, true);

		System.out.println("infopath runFill  is finished! ");

		// rollback the infopathUI
		resetUI();

		return infoPathStart.getXFileResult();
	}

}
