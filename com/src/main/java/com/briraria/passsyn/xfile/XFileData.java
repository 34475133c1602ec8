/*
 * Manages one form's data as a directory at xfile_workspace/work/<tempId>/datas/<id>, holding
 * data.xml and an attach subdirectory. An instance is either created from a template, by copying
 * its infopath/template.xml, or restored from archive bytes whose properties supply tempId,
 * xfileId, templateId and activityName. toBytes packs the directory back with the same four
 * properties. getContent returns the document given to setContent, or else parses data.xml;
 * getValue queries it. getHtml renders data.xml through the template's default view with controls
 * banned, then points image names at the template directory.
 */
package com.briraria.passsyn.xfile;

import com.briraria.passsyn.xfile.model.FileUtil;
import com.briraria.passsyn.xfile.model.Util;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * xml数据文档
 * 
 *
 */
public class XFileData {

	/**
	 * Set only by setContent; while null, getContent parses data.xml from disk on every call.
	 */
	private Document document;
	private String tempId;
	private String id;
	private String templateId;
	private String activityName;

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	
	/**
	 * The id is tempId plus a millisecond count: tempId T at time 1000 gives T-1000, or T-1001 if
	 * that directory already exists.
	 */
	public XFileData(XFileTemp temp){
		this.tempId=temp.getId();
		this.templateId=temp.getTemplateId();
		// 同一毫秒内的多个表单取下一个未用的编号
		long n = System.currentTimeMillis();
		do {
			this.id = tempId+"-"+(n++);
		} while (new File(getWorkPath()).exists());
		// The first free path is created with its parents, then seeded with the template's
		// template.xml as data.xml.
		File file = new File(getWorkPath());
		file.mkdirs();
		FileUtil.copyFile(new File(temp.getWorkPath(),"infopath/template.xml"),new File(file,"data.xml"));
	}


	public String getId(){
		return this.id;
	}
	
	public String getTempId(){
		return this.tempId;
	}

	public XFileData() {

	}

	/**
	 * Relative to the process working directory: tempId T and id T-1000 give
	 * xfile_workspace/work/T/datas/T-1000. tempId must be non-null, since String.replace throws
	 * NullPointerException for a null replacement.
	 */
	public String getWorkPath() {
		return "xfile_workspace/work/${tempId}/datas".replace("${tempId}",
				tempId) + "/" + id;

	}

	/**
	 * Restores an instance from bytes produced by toBytes; a failure is printed and then rethrown
	 * to the caller.
	 */
	public XFileData(byte[] content) throws Exception {

		try {
			unPack(content);
		} catch (Exception e) {
			e.printStackTrace();
			// 解包失败时不建出没有编号的表单数据
			throw e;
		}

	}

	/**
	 * Replaces the cached document and writes it to data.xml at once, so later getContent calls
	 * return this object rather than reparsing.
	 */
	public void setContent(Document document) {
		this.document = document;
		save();
	}

	/**
	 * A document parsed here is not stored in the field, so changes to it are not written by save.
	 * It returns null when parsing fails.
	 */
	public Document getContent() {
		if (document != null) {
			return document;
		}
		File f = new File(getWorkPath(), "data.xml");
		SAXReader reader = new SAXReader();
		try {
			return reader.read(f);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * mkdir creates only the last level, so this relies on the work directory already existing.
	 */
	private File getAttachDir() {
		File dir = new File(getWorkPath(), "attach");
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * listFiles returns null if the directory cannot be listed.
	 */
	public File[] getAttachs() {
		File appendDir = getAttachDir();
		return appendDir.listFiles();
	}

	public void addAttach(String fileName, InputStream is) {
		// 只取文件名，附件总在附件目录之中
		File attachFile = new File(getAttachDir(), new File(fileName).getName());
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(attachFile);
			int b;
			while ((b = is.read()) != -1) {
				fos.write(b);
			}
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites data.xml with the cached document as UTF-8; errors are printed, not thrown.
	 */
	public void save() {
		File f = new File(getWorkPath(), "/data.xml");
		try {
			Writer fileWriter = new OutputStreamWriter(new FileOutputStream(f),
					"utf8");
			XMLWriter w = new XMLWriter(fileWriter);
			w.write(document);
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The caller must delete the returned temporary archive, as toBytes does.
	 */
	private File pack() throws Exception {
		File f = FileUtil.createTempFile();
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("tempId", this.tempId);
		attrs.put("templateId", this.templateId);
		attrs.put("xfileId", this.id);
		attrs.put("activityName", this.activityName);
		FileUtil.pack(getWorkPath(), new FileOutputStream(f), attrs);
		return f;
	}

	/**
	 * The four identifiers come from the archive's properties entry and are assigned before the
	 * path check, since getWorkPath is built from tempId and id.
	 */
	private File unPack(byte[] content) throws Exception {
		File tempFile = FileUtil.copyTempFile(new ByteArrayInputStream(content));
		tempId = FileUtil.getProperty(new JarFile(tempFile), "properties",
				"tempId");
		id = FileUtil.getProperty(new JarFile(tempFile), "properties",
				"xfileId");
		templateId = FileUtil.getProperty(new JarFile(tempFile), "properties",
				"templateId");
		activityName =FileUtil.getProperty(new JarFile(tempFile), "properties",
				"activityName");
		File destFile = new File(getWorkPath());
		// Refuses identifiers that resolve outside the work root, such as a tempId containing
		// "../..". The temporary archive is deleted before throwing.
		if (!isInsideWorkspace(destFile)) {
			tempFile.delete();
			throw new IOException("Invalid work path: " + getWorkPath());
		}
		destFile.mkdir();
		FileUtil.unpack(tempFile.getAbsolutePath(), destFile.getAbsolutePath());
		tempFile.delete();
		return destFile;
	}

	/**
	 * Comparing canonical paths removes ".." segments and links. Appending the separator keeps a
	 * sibling such as work2 from matching work, and it rejects the root itself.
	 */
	private static boolean isInsideWorkspace(File dir) throws IOException {
		String base = new File("xfile_workspace/work").getCanonicalPath();
		String path = dir.getCanonicalPath();
		return path.startsWith(base + File.separator);
	}

	public byte[] toBytes() throws Exception {

		File file = pack();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		FileUtil.copy(new FileInputStream(file), bo);
		file.delete();
		return bo.toByteArray();

	}
	//源文件设置不允许编辑，让后转成HTML返回
	public String getHtml() {
		// The view stylesheet is copied into a fresh temporary directory and controls are banned
		// only in that copy, so the template's own view file stays unchanged.
		XFileTemp temp = new XFileTemp(tempId,false);
		String src = this.getWorkPath() + "/data.xml";
		String defaultfile = temp.getDefaultView();
		String xslt = temp.getWorkPath() + "/infopath/" + defaultfile;
		String des =new File(System.getProperty("java.io.tmpdir"), Util.createID()).getPath(); 	
		File desfile = new File(des);
		desfile.mkdirs();
		FileUtil.copyFile(new File(xslt), desfile);
		// The copied view is expected under the same file name inside des.
		String temporarilyView=des+ "/" + defaultfile;
		Document viewDoc=Dom4jUtil.readDocument(temporarilyView);
		Util_lbq.banAllControl(viewDoc);
		Dom4jUtil.writerXML(viewDoc, temporarilyView);
		String target = this.getWorkPath() + "/view1.html";
		// The output view1.html is written into this form's work directory, not the temporary one.
		DomUtil.transform(src, temporarilyView,target);
		String basePath =this.getTempSourcePath();
		try{
			// Image names listed in the manifest are prefixed with the template's absolute
			// infopath path. A failure here is only reported, and the HTML is still returned.
			changePath(new File(target).getAbsolutePath(), getImagesName(Dom4jUtil.readDocument(new File(temp.getWorkPath()+"/infopath/manifest.xsf").getAbsolutePath())), basePath+ "/infopath/");
		}
		catch(Exception e){
			System.out.println("图片出错");
		}
		try {
			// The temporary view directory is deleted only when URL conversion fails.
			return new File(target).toURI().toURL().toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			FileUtil.deleteFile(new File(des));
			return null;
		}
	}

	public List<String> getValue(String keyValue) {
		List<String> infos = new ArrayList<String>();
		// "T:[amount]" yields amount. Because "]" is searched from start+3, "T:[]" finds no end
		// and falls into the path branch. "/my:root/amount" yields amount from its last segment.
		int start = keyValue.indexOf(":[");
		int end = keyValue.indexOf("]",start+3);
		if(start == -1||end == -1)				//处理xpath 表达式
			keyValue=keyValue.substring(keyValue.lastIndexOf('/')+1);
		// 获取数据领域的键值对
		else
			keyValue = keyValue.substring(start + ":[".length(),end);
		Document doc = this.getContent();
		try{
			// Prefixes the root's namespace prefix; if that throws, "my" is used instead.
			keyValue = doc.getRootElement().getNamespacePrefix() + ":" + keyValue;
		}
		catch(Exception e){
			keyValue = "my:" + keyValue;
		}
		// Selects elements of that name at any depth below some element and collects each one's
		// text.
		List list = doc.selectNodes("//*/" + keyValue);
		for (int i = 0; list != null && i < list.size(); i++) {
			Element ele = (Element) list.get(i);
			String info = ele.getText();
			if (info != null)
				infos.add(info);
		}
		return infos;
	}

	/**
	 * Reads manifest file entries and keeps names whose extension matches the listed ones,
	 * ignoring case. A name with no dot is compared whole. Any exception returns the names
	 * gathered so far.
	 */
	public static List<String> getImagesName(Document doc) {
		List<String> strings = new ArrayList();
		try {
			String xpath = "/xsf:xDocumentClass/xsf:package/xsf:files/xsf:file";
			List list = doc.selectNodes(xpath);
			for (int i = 0; i < list.size(); i++) {
				Element ele = (Element) list.get(i);
				String file = ele.attributeValue("name");
				String fileType =file.substring(file.lastIndexOf('.')+1);
				if (file != null
						&& (fileType.equalsIgnoreCase("jpg")
								|| fileType.equalsIgnoreCase("jpeg")
								||fileType.equalsIgnoreCase("dmp")
								|| fileType.equalsIgnoreCase("gif") || fileType
								.equalsIgnoreCase("png")))
					strings.add(file);
			}

		} catch (Exception e) {
		}
		return strings;
	}

	/**
	 * The file is read as UTF-8 lines rejoined with "\n". replaceAll treats each name as a regular
	 * expression and replaces every occurrence. Backslashes in basePath become forward slashes.
	 */
	public static void changePath(String file, List<String> strings,
			String basePath) {
		String line = "";
		StringBuffer sb = new StringBuffer();
		try {
			FileInputStream in = new FileInputStream(file);
			BufferedReader buf = new BufferedReader(new InputStreamReader(in,
					"utf8"));
			while ((line = buf.readLine()) != null) {
				sb.append(line).append("\n");
			}
			buf.close();
		} catch (Exception e) {

		}

		String html = sb.toString();
		for (int i = 0; strings != null && i < strings.size(); i++) {
			String s = strings.get(i);
			basePath = basePath.replace('\\', '/');
			html = html.replaceAll(s, basePath + s);

		}
		try {
			FileOutputStream output = new FileOutputStream(file);
			Writer writer = new OutputStreamWriter(output, "utf8");
			writer.write(html);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Absolute path of the template directory for this tempId, used as the image base in getHtml.
	 */
	private String getTempSourcePath() {
		return new File("xfile_workspace/work/${tempId}/template"
				.replace("${tempId}", tempId))
				.getAbsolutePath();
	}

	public String getActivityName() {
	return activityName;
}

public void setActivityName(String activityName) {
	this.activityName = activityName;
}

}
