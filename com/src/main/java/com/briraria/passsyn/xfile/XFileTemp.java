/*
 * Keeps a working copy of a form template on disk under xfile_workspace/work/<id>/template and
 * rebuilds its derived files. The constructors do one of three things: unpack a packaged byte
 * array and read the id from its "tempId" property, render a fresh skeleton from FreeMarker
 * templates, or simply attach to an existing id. Almost every other method builds its paths from
 * the id through getWorkPath and then reads or rewrites manifest.xsf, the view XSL files, the
 * schema or template.xml. save handles inner rules and signatures and then regenerates
 * metainfo/model.xml. toBytes saves and zips the directory, and the getHtml variants render the
 * default view to view1.html or view2.html.
 */
package com.briraria.passsyn.xfile;

import com.briraria.passsyn.xfile.complextransform1.ElementTree;
import com.briraria.passsyn.xfile.complextransform1.SampledataInfo;
import com.briraria.passsyn.xfile.innerrelation.AutoProduct;
import com.briraria.passsyn.xfile.model.FileUtil;
import com.briraria.passsyn.xfile.model.Util;
import com.briraria.passsyn.xfile.sign.ExtractSignRelationInfo;
import com.briraria.passsyn.xfile.sign.FormAutoSign;
import com.briraria.passsyn.xfile.sign.SignConstant;
import com.briraria.passsyn.xfile.sign.SignJSDispose;
import com.briraria.passsyn.xfile.sign.SignManifestDispose;
import com.briraria.passsyn.xfile.sign.SignViewDispose;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XFileTemp {

	/**
	 * Names the directory under xfile_workspace/work and is substituted for ${tempId} in every
	 * path method, so it must be set before any of them runs.
	 */
	private String id;

	/**
	 * Stored and returned as given; it plays no part in any path, and model.xml is stamped with
	 * id, not with this value.
	 */
	private String templateId;

	private RuleSet rs;

	/**
	 * When non-null, save first passes its rules to AutoProduct.innerField.
	 */
	private RuleSet innerRs;

	/**
	 * Set only by initial. The path methods rebuild the relative path from id instead of reading
	 * this field.
	 */
	private String work_dir;

	/**
	 * Unpacks, takes id from the extracted directory, then deletes any view1.html that came inside
	 * the package so the next render starts fresh; any exception is printed and rethrown.
	 */
	public XFileTemp(byte[] content, String templateId) throws Exception {
		try {
			File f = unPack(content);
			this.templateId = templateId;
			initial(f);
			// 删除解析生成的html文件
			File htmlFile = new File(getWorkPath(), "infopath/view1.html");
			if (htmlFile.exists())
				htmlFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	// 解压缩

	private File unPack(byte[] content) throws Exception {
		// JarFile needs a real file, so the bytes are first copied to a temporary file and the
		// tempId is read from its "properties" entry.
		File tempFile = FileUtil.copyTempFile(new ByteArrayInputStream(content));
		JarFile jf = new JarFile(tempFile);
		String tempId = FileUtil.getProperty(jf, "properties", "tempId");
		File destFile = new File("xfile_workspace/work/${tempId}/template".replace("${tempId}", tempId));
		// tempId goes straight into a path, so it must name exactly one directory directly under
		// xfile_workspace/work. For example "abc" gives work/abc/template, whose parent work/abc
		// sits directly under work and is accepted; "../x" or "a/b" resolve elsewhere and are
		// rejected before any directory is created.
		if (!isDirectChild(new File("xfile_workspace/work"), destFile.getParentFile())) {
			// On rejection the jar is closed and the temporary copy is removed, so nothing from
			// the refused package stays on disk.
			jf.close();
			tempFile.delete();
			throw new IOException("Invalid template id: " + tempId);
		}
		destFile.mkdirs();
		FileUtil.unpack(tempFile.getAbsolutePath(), destFile.getAbsolutePath());
		tempFile.delete();
		return destFile;
	}

	// 判断dir是否为base目录下的直接子目录
	private static boolean isDirectChild(File base, File dir) throws IOException {
		// getCanonicalFile resolves ".." and symbolic links, so the real locations are compared; a
		// directory with no parent yields false.
		File parent = dir.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(base.getCanonicalFile());
	}

	// 打成zip包
	private File pack() throws Exception {
		// save runs first so model.xml and the signature files are regenerated before zipping. The
		// rendered view1.html is deleted so it is not packed. The id is passed under the same key
		// "tempId" that unPack later reads back.
		save();
		File f = FileUtil.createTempFile();
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("tempId", id);
		// 删除解析生成文件
		File htmlFile = new File(getWorkPath(), "infopath/view1.html");
		if (htmlFile.exists())
			htmlFile.delete();
		FileUtil.pack("xfile_workspace/work/${tempId}/template".replace("${tempId}", id), new FileOutputStream(f), attrs);
		return f;
	}

	public XFileTemp(String templateId) {
		this.templateId = templateId;
		this.id = Util.createID();// id就是临时路径下的名称

		createNewTemplate(this.id);
	}

	/**
	 * 
	 * @param id
	 *            模板id [这个id一定是XSF和Namespace中的第二段相同]
	 * @param created
	 *            true：新创建的模板 ； false：已经存在且有效的模板
	 */
	public XFileTemp(String id, boolean created) {
		// A given id has its hyphens replaced, e.g. "a-b" becomes "a_b". With created false only
		// the field is set and nothing on disk is checked or made.
		this.id = id;
		if (id != null && !id.isEmpty())
			this.id = id.replace('-', '_');
		if (created) {
			// Tests the parameter, not the field, so a null or empty argument gets a freshly
			// generated id.
			if (id == null || id.isEmpty()) {
				this.id = Util.createID();
			}
			createNewTemplate(this.id);
		}
	}

	public String getId() {
		return id;
	}

	/**
	 * Re-reads model.xml on every call and overwrites the cached field; if reading fails, a null
	 * document is handed to XFileModel.
	 */
	public XFileModel getModel() {
		Document doc = getDOMModel();
		model = new XFileModel(doc);
		return model;
	}

	/**
	 * Shared by getModel and setMode; whichever ran last wins.
	 */
	XFileModel model = null;

	public void setMode(XFileModel model) {
		this.model = model;
	}

	/**
	 * Returns null when model.xml is missing or unparsable, after printing the stack trace.
	 */
	public Document getDOMModel() {
		String fileName = new File(getWorkPath() + "/metainfo/model.xml")
				.getAbsolutePath();
		try {
			return Util_lbq.readDocument(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public RuleSet getRuleSet() {
		return rs;
	}

	public void setRuleSet(RuleSet rs) {
		this.rs = rs;
	}

	public void setInnerRuleSet(RuleSet rs) {
		this.innerRs = rs;
	}

	/**
	 * pack also runs save, so calling this rewrites model.xml and the signature files before the
	 * zip is read into memory and the temporary zip is deleted.
	 */
	public byte[] toBytes() throws Exception {
		File file = pack();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		FileUtil.copy(new FileInputStream(file), bo);
		file.delete();
		return bo.toByteArray();
	}

	// 根据解压目录初始化id和工作目录

	private void initial(File f) {
		// The parent of the unpacked template directory is work/<tempId>, so id ends up equal to
		// the package's tempId.
		id = f.getParentFile().getName();
		work_dir = f.getAbsolutePath();
	}

	private void finish() {

	}

	// 获得默认显示的View页面路径,返回html方式路径路径
	public String getHtml() {
		// Renders template.xml through the default view into view1.html. The view XSL is copied
		// into a fresh directory under java.io.tmpdir, and banAllControl is applied to that copy
		// so the work copy stays unchanged. After the transform, image links are rewritten to the
		// work directory, the temporary directory is deleted and a file: URL is returned.
		String src = getWorkPath() + "/infopath/template.xml";

		String path = getWorkPath() + "/infopath/manifest.xsf";
		Dom4jUtil.readDocument(new File(path).getAbsolutePath());

		String defaultfile = getDefaultView();
		String xslt = getWorkPath() + "/infopath/" + defaultfile;
		String des = new File(System.getProperty("java.io.tmpdir"), Util.createID()).getPath();

		File desfile = new File(des);
		desfile.mkdirs();
		FileUtil.copyFile(new File(xslt), desfile);
		String temporarilyView = des + "/" + defaultfile;
		Document viewDoc = Dom4jUtil.
				readDocument(temporarilyView);
		Util_lbq.banAllControl(viewDoc);
		Dom4jUtil.
				writerXML(viewDoc, temporarilyView);
		String target = getWorkPath() + "/infopath/view1.html";
		DomUtil.transform(src, temporarilyView, target);

		// 替换html中图片链接
		String basePath = new File(getWorkPath()).getAbsolutePath()
				+ "/infopath/";
		// Image rewriting failures only print a message; the HTML is still returned without
		// rewritten links.
		try {
			XFileData.changePath(new File(target).getAbsolutePath(), XFileData
					.getImagesName(Dom4jUtil.readDocument((new File(
							getWorkPath() + "/infopath/manifest.xsf")
							.getAbsolutePath()))), basePath);
		} catch (Exception e) {
			System.out.println("图片出错");
		}

		try {
			FileUtil.deleteFile(new File(des));

			// toURI resolves the relative work path against the process working directory.
			return new File(target).toURI().toURL().toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 给从fromIndex起的第一个标签加黑色背景，已有背景色时改为反色
	 * 
	 * @param html
	 * @param fromIndex
	 * @return
	 */
	private String addBlackInHtml(String html, int fromIndex) {
		// Only the text from fromIndex up to the next '>' counts as the tag, so a style written
		// before the matched attribute counts as absent. With no style, a black 130px-wide style
		// attribute is inserted before '>'. With a style but no colour, a black background is
		// inserted after style=". With a colour, its six hex digits are inverted.
		int endind = html.indexOf('>', fromIndex);
		if (endind == -1)
			return html;
		int blackind = html.indexOf("BACKGROUND-COLOR:", fromIndex);
		int styleind = html.indexOf("style", fromIndex);

		// A match past the '>' belongs to a later tag and is discarded.
		if (styleind > endind)
			styleind = -1;
		if (blackind > endind)
			blackind = -1;
		if (styleind == -1) {
			html = html.substring(0, endind)
					+ " style=\"BACKGROUND-COLOR: #000000; WIDTH: 130px\""
					+ html.substring(endind);
		} else if (blackind == -1) {
			// Assumes the attribute reads exactly style=" so the insertion lands just inside the
			// opening quote.
			int positind = styleind + "style=\"".length();
			html = html.substring(0, positind)
					+ "BACKGROUND-COLOR: #000000;" + html.substring(positind);
		} else {
			int colorind = blackind + "BACKGROUND-COLOR: #".length();
			// Takes the six characters after '#'; e.g. BACKGROUND-COLOR: #FFFFFF becomes #000000.
			String s = (String) html.subSequence(colorind, colorind + 6);
			s = turnOut(s);
			html = html.substring(0, colorind) + s
					+ html.substring(colorind + 6);
		}
		return html;

	}

	/**
	 * 已有view1.html时，在其中给xpath对应控件加黑色背景并写入view2.html；否则按getHtml(xpath)生成
	 * 
	 * @param xpath
	 * @return
	 */
	public String getHtml1(String xpath) {
		// If view1.html already exists it is reused instead of re-running the transform. Every
		// occurrence of the quoted field name is highlighted and the result is written to
		// view2.html, so view1.html itself is left unhighlighted. Otherwise getHtml(xpath)
		// regenerates view1.html with the highlight built into the XSL.
		String target = getWorkPath() + "/infopath/view1.html";
		Document doc = Dom4jUtil.readDocument(getWorkPath() + "/infopath/template.xml");
		String prefix = doc.getRootElement().getNamespacePrefix();
		File file = new File(target);
		String html = "";
		int index = 0;
		if (file.exists()) {
			html = Util_lbq.fileToString(file);
			// E.g. xpath "/my:root/total" with root prefix "my" searches for "my:total" including
			// its quotes; an xpath with no '/' is used whole.
			String name = xpath.substring(xpath.lastIndexOf('/') + 1);
			if (prefix != null && !prefix.equals(""))
				name = prefix + ":" + name;
			// 只找属性值正好是该字段的地方，如 xd:binding="my:total"，不找 my:totalDue
			name = "\"" + name + "\"";
			index = html.indexOf(name);
			// Every edit lands after the match position, so text before it keeps its offsets and
			// searching from index + 1 finds the next match.
			while (index != -1) {
				html = addBlackInHtml(html, index);
				index = html.indexOf(name, index + 1);
			}

			String newTg = getWorkPath() + "/infopath/view2.html";
			File htmlf = new File(newTg);
			try {
				FileOutputStream output = new FileOutputStream(htmlf);
				// Written as UTF-8; a write failure is printed and the URL is still returned.
				Writer writer = new OutputStreamWriter(output, "utf8");
				writer.write(html);
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {

				return new File(newTg).toURI().toURL().toString();
			} catch (MalformedURLException e) {

				e.printStackTrace();
				return null;
			}
		}
		return getHtml(xpath);
	}

	/**
	 * 获得默认显示的View页面路径,返回html方式路径路径，该方法 将输入路径控件背景颜色变成黑色
	 * 
	 * @param xpath
	 * @return
	 */
	private String getHtml(String xpath) {
		// Like getHtml() except that the bound control is highlighted inside the temporary XSL
		// copy before the transform, the prefix comes from the manifest, and image links are not
		// rewritten. Because the result is stored as view1.html, later getHtml1 calls read this
		// highlighted file.
		String src = getWorkPath() + "/infopath/template.xml";
		Document doc = Dom4jUtil.readDocument(new File(getWorkPath() + "/infopath/manifest.xsf").getAbsolutePath());
		String defaultfile = getDefaultView();
		String prefix = Util_lbq.getPrefix(doc);
		String xslt = getWorkPath() + "/infopath/" + defaultfile;
		String des = new File(System.getProperty("java.io.tmpdir"), Util.createID()).getPath();
		File desfile = new File(des);
		desfile.mkdirs();
		FileUtil.copyFile(new File(xslt), desfile);
		String temporarilyView = des + "/" + defaultfile;
		Document viewDoc = Dom4jUtil.readDocument(temporarilyView);
		Util_lbq.banAllControl(viewDoc);
		String target = getWorkPath() + "/infopath/view1.html";
		// 在xsl中给xpath对应控件加黑色背景
		addBackColor(prefix, xpath, viewDoc);
		Util_lbq.writerXML(viewDoc, temporarilyView);
		DomUtil.transform(src, temporarilyView, target);
		try {
			FileUtil.deleteFile(new File(des));

			return new File(target).toURI().toURL().toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 转换6位十六进制颜色值，经过异或操作后得颜色与原颜色刚好反色
	 * 
	 * @param s
	 * @return
	 */
	private String turnOut(String s) {
		// XOR with 0xFFFFFF flips all 24 bits: "1A2B3C" gives 0xE5D4C3, "e5d4c3" in lowercase.
		// "FFFFF0" gives 0xF, which is padded back to "00000f". Input that is not hex is printed
		// and yields null.
		try {
			int value = Integer.parseInt(s, 16);
			value =  (0xFFFFFF^value);
			String turn = Integer.toHexString(value);
			for (int i = turn.length(); i < 6; ++i) {
				turn = "0" + turn;
			}
			return turn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void addBackColor(String prefix, String xpath, Document doc) {
		// With no '/' or no prefix, name stays empty, so only elements whose binding attribute is
		// empty match.
		int slashIndex = xpath.lastIndexOf('/');
		String name = "";
		if (slashIndex != -1 && prefix!=null &&!prefix.equals("")) {
			name = prefix + ":" + xpath.substring(slashIndex+1);
		}
		List list = doc.selectNodes("//*");
		for (int i = 0; list != null && i < list.size(); ++i) {
			Element ele = (Element) list.get(i);
			if(ele.attributeValue("binding")!=null&&ele.attributeValue("binding").equals(name)){
				String style = ele.attributeValue("style");
				Attribute styleAttr = ele.attribute("style");
				if(style!=null){
					// An existing colour is inverted. A style without one gets ";
					// BACKGROUND-COLOR: #000000;" appended, e.g. "WIDTH: 100px" becomes "WIDTH:
					// 100px; BACKGROUND-COLOR: #000000;". A missing style becomes a black
					// background.
					if(style.contains("BACKGROUND-COLOR:")){
						int colorStart = style.indexOf("BACKGROUND-COLOR:");
						colorStart += "BACKGROUND-COLOR: #".length();
						String s = style.substring(colorStart, colorStart+6);
						s = turnOut(s);
						style = style.substring(0, colorStart) + s +style.substring(colorStart+6);
						styleAttr.setData(style);
					}else{
						style += "; BACKGROUND-COLOR: #000000;";
						styleAttr.setData(style);
					}
				}else{
					ele.addAttribute("style", "BACKGROUND-COLOR: #000000;");
				}
			}
		}
	}

	public String getWorkPath() {
		// Relative, so every read and write depends on the process working directory.
		return "xfile_workspace/work/${tempId}/template".replace("${tempId}", id);
	}

	public String getMiscTemplatePath() {
		return "xfile_workspace/work/${tempId}/misc-template".replace("${tempId}", id);
	}

	// 根据id用ftl模板生成新模板文件

	private void createNewTemplate(String id) {
		// Renders six FreeMarker files from xfile_workspace/template/ftl into infopath and
		// metainfo. The XSF name, namespace and prefix all embed id with a fixed timestamp suffix,
		// which keeps the namespace's id segment equal to the id. Rendering errors are only
		// printed, so construction can finish with some files missing.
		makeTemplateDir();
		String temp_dir = getWorkPath();
		File temp = new File(temp_dir);
		File ftl_dir = new File("xfile_workspace/template/ftl");
		TemplateEngine te = new TemplateEngine(ftl_dir);
		Map<String, String> context = new HashMap<String, String>();
		context.put("xsf_name", new StringBuilder(
				"urn:schemas-microsoft-com:office:infopath:").append(id)
				.append(":-").append(id).append("-2008-11-25T05-25-40")
				.toString());
		context.put("namespace", new StringBuilder(
				"http://schemas.microsoft.com/office/infopath/2003/")
				.append(id).append("/2008-11-25T05:25:40").toString());
		context.put("xsf_path", new File(temp, "infopath/manifest.xsf")
				.getAbsolutePath());
		context.put("prefix", id);
		try {
			te.executeFreemarker(context, "infopath/manifest.xsf",
					new FileWriter(new File(temp, "infopath/manifest.xsf")));
			te.executeFreemarker(context, "infopath/myschema.xsd",
					new FileWriter(new File(temp, "infopath/myschema.xsd")));
			te.executeFreemarker(context, "infopath/sampledata.xml",
					new FileWriter(new File(temp, "infopath/sampledata.xml")));
			te.executeFreemarker(context, "infopath/template.xml",
					new FileWriter(new File(temp, "infopath/template.xml")));
			te.executeFreemarker(context, "infopath/view1.xsl", new FileWriter(
					new File(temp, "infopath/view1.xsl")));
			te.executeFreemarker(context, "metainfo/data.xml", new FileWriter(
					new File(temp, "metainfo/data.xml")));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: inner-rule fields are applied, then FormAutoSign and signDispose rewrite the
	 * manifest and views, and only then is model.xml built. The schema is the manifest file entry
	 * flagged with a "namespace" property, defaulting to myschema.xsd; the sample is always
	 * template.xml.
	 */
	public void save() {
		// 对内规则中表空间操作
		if (innerRs != null) {
			AutoProduct.innerField(innerRs.getRulers(), new File(getWorkPath()).getAbsolutePath(), 
					new File("xfile_workspace/template").getAbsolutePath());
		}
		String manifest = (new File(getWorkPath() + "/infopath/manifest.xsf")
				.getAbsolutePath());
		Document doc = Dom4jUtil.readDocument(manifest);
		String schemafile = getSchemaFile(doc);

		if (schemafile == null || schemafile.equals(""))
			schemafile = "myschema.xsd";

		String samplefile = "template.xml";

		FormAutoSign formAutoSign = new FormAutoSign(getWorkPath() + "/infopath");
		formAutoSign.disposeSign();
		// 模板签名处理
		signDispose();

		// 生成model.xml
		build(getWorkPath() + "/infopath/" + schemafile, getWorkPath() + "/infopath/" + samplefile, id);
	}

	// 模板签名处理
	private void signDispose() {
		// The block map is always computed, but the manifest, script and views are changed only
		// when the form has a signature flow.
		ExtractSignRelationInfo extractSignRelationInfo = new ExtractSignRelationInfo();
		extractSignRelationInfo.setFileTemp(this);
		Map<String, String> signBlockMap = extractSignRelationInfo
				.AccountSignBlockMap();
		//是否含有签名流程
		if(extractSignRelationInfo.isEnSignForm()){
			signForm(signBlockMap);
		}
	}

	private void signForm(Map<String, String> signBlockMap) {
		String modelScriptDir = "xfile_workspace/script";
		String BasePath = getWorkPath();
		String targetDir = BasePath + "/infopath";
		// 计算manifest文件中需添加代码信息，并写入文件
		SignManifestDispose signManifestDispose = new SignManifestDispose();
		String manifest = (new File(BasePath + "/infopath/manifest.xsf")
				.getAbsolutePath());
		// The script entry is added to the manifest and saved before the script parameters are
		// computed from that same document.
		Document manifestDoc = Dom4jUtil.readDocument(manifest);
		signManifestDispose.addSignJSInfo(manifestDoc);
		Dom4jUtil.writerXML(manifestDoc,manifest);
		SignJSDispose signJSDispose = new SignJSDispose();
		Map<String, String> context = signJSDispose.countTempScriptParameter(
				SignConstant.SIGNPATH, manifestDoc);
		// 生成签名脚本并写入目标目录
		signJSDispose.createSignScript(context, modelScriptDir, targetDir);
		// 对模板签名处理
		List<String> views = getViewsName();
		// Each view named in the manifest is reloaded, given the signature block display and
		// written back in place.
		for (String view : views) {
			String viewPath = BasePath + "/infopath/" + view;
			Document viewDoc = Dom4jUtil.readDocument(viewPath);
			SignViewDispose signViewDispose = new SignViewDispose(viewDoc,
					signBlockMap);
			signViewDispose.diposeSignShow();
			Dom4jUtil.writerXML(viewDoc, viewPath);
		}
	}

	/**
	 * First pass maps element name to type. Named elements with a type attribute use it without
	 * its prefix; other elements take a child's base attribute, with a later child overriding an
	 * earlier one. base64Binary becomes "binary", e.g. type="xsd:base64Binary" maps to binary. Any
	 * named element with an XHTML leaf is forced to "xhtml". Keys are bare names, so same-named
	 * elements share one entry and the last one visited wins.
	 */
	private void build(String schamefile, String samplefile, String id) {
		// 从schema中收集各元素的类型
		Map<String, String> types = new HashMap<String, String>();
		Document schameDoc = Util_lbq.readDocument(schamefile);

		List list = schameDoc.selectNodes("//*");
		for (int i = 0; i < list.size(); ++i) {
			Element ele = (Element) list.get(i);
			String type = "string";
			int index = 0;
			// 解析非复杂类型
			if (ele.attributeValue("type") != null && ele.attributeValue("name") != null) {
				type = ele.attributeValue("type");
				if ((index = type.indexOf(":")) >= 0)
					type = type.substring(index + 1);
				if(type.equalsIgnoreCase("base64Binary"))
					type = "binary";
				types.put(ele.attributeValue("name"), type);
			}else if(ele.elements("ComplexType")== null||ele.elements("ComplexType").size() ==0){
				String name = ele.attributeValue("name");
				List nodeList = Util_lbq.selectSonElement(ele);
				for (int j = 0; j < nodeList.size(); j++) {
					Element sonEle = (Element) nodeList.get(j);
					if(sonEle.attributeValue("base")!=null){
						type = sonEle.attributeValue("base");
						// 与上面一样去掉前缀，如 xsd:base64Binary
						if ((index = type.indexOf(":")) >= 0)
							type = type.substring(index + 1);
						if(type.equalsIgnoreCase("base64Binary"))
							type = "binary";
						types.put(name, type);
					}  
				}
			}
			if (ele.attributeValue("name") != null && isXhtmlType(ele)) {
				String typename = ele.attributeValue("name");
				types.put(typename, "xhtml");
			}
		}
		// The list handed to SampledataInfo holds only "signatures".
		List<String> spiltList = new ArrayList<String>();
		spiltList.add("signatures");
		Document sampleDoc = Util_lbq.readDocument(samplefile);
		SampledataInfo sampleinfo = new SampledataInfo(sampleDoc, spiltList);

		// 创建一个doc
		Document newDocument = DocumentHelper.createDocument();
		ElementTree rootTree = sampleinfo.getElementTree();
		Element element = newDocument.addElement(rootTree.getName());
		// Stamped with id, the directory name, not the templateId field.
		element.addAttribute("templateId", id);

		// 根据sampledata生成model
		List<String> signEles = getSignBlockEles();
		createSampleDate(element, rootTree, types, signEles);

		Util_lbq.writerXML(newDocument, getWorkPath()
				+ "/metainfo/model.xml");
	}

	/**
	 * Mirrors the tree. A node with children, or with no known type, recurses; a leaf with a known
	 * type gets a type attribute and stops.
	 */
	private void createSampleDate(Element element, ElementTree rootTree,
			Map<String, String> types) {
		List<ElementTree> sonTrees = rootTree.getSon();
		if ((sonTrees == null || sonTrees.size() == 0)
				&& types.get(rootTree.getName()) != null) {
			element.addAttribute("type", types.get(rootTree.getName()));
		}
		for (int i = 0; sonTrees != null && sonTrees.size() != 0
				&& i < sonTrees.size(); ++i) {
			ElementTree sonTree = sonTrees.get(i);
			Element ele = element.addElement(sonTree.getName());
			if ((sonTree.getSon() != null && sonTree.getSon().size() != 0)
					|| types.get(sonTree.getName()) == null) {
				createSampleDate(ele, sonTree, types);
			} else {
				ele.addAttribute("type", types.get(sonTree.getName()));
			}
		}
	}

	/**
	 * Same walk, but every node also gets visable="no" when its name is in signEles, else "yes".
	 * E.g. root with leaf a (string) and signEles [a] gives <root visable="yes"><a type="string"
	 * visable="no"/></root>; a typeless leaf gets only visable.
	 */
	private void createSampleDate(Element element, ElementTree rootTree,
			Map<String, String> types, List<String> signEles) {
		List<ElementTree> sonTrees = rootTree.getSon();
		String rootName = rootTree.getName();
		if ((sonTrees == null || sonTrees.size() == 0)
				&& types.get(rootName) != null) {
			element.addAttribute("type", types.get(rootName));
			// 添加签名控件不可用标签
			if (signEles.contains(rootName)) {
				element.addAttribute("visable", "no");
			} else {
				element.addAttribute("visable", "yes");
			}
		} else {
			if (signEles.contains(rootName)) {
				element.addAttribute("visable", "no");
			} else {
				element.addAttribute("visable", "yes");
			}
		}
		for (int i = 0; sonTrees != null && sonTrees.size() != 0
				&& i < sonTrees.size(); ++i) {
			ElementTree sonTree = sonTrees.get(i);
			Element ele = element.addElement(sonTree.getName());
			String sonName = sonTree.getName();
			if ((sonTree.getSon() != null && sonTree.getSon().size() != 0)
					|| types.get(sonName) == null) {
				createSampleDate(ele, sonTree, types, signEles);
			} else {

				ele.addAttribute("type", types.get(sonTree.getName()));
				if (signEles.contains(sonName)) {
					ele.addAttribute("visable", "no");
				} else {
					ele.addAttribute("visable", "yes");
				}
			}
		}
	}

	private void saveRuleSet() {
	}

	private void makeTemplateDir() {
		File file = new File("xfile_workspace/work/${tempId}/template".replace("${tempId}", id));
		// mkdir alone needs work/<id> to exist, but the mkdirs calls below create any missing
		// parents as well.
		file.mkdir();
		File file1 = new File(file, "infopath");
		file1.mkdirs();
		file1 = new File(file, "metainfo");
		file1.mkdirs();
	}

	/**
	 * template.xml is parsed with external entities and the external DTD turned off; a parse error
	 * yields null.
	 */
	public Document getBlankDocument() {
		String path = ("xfile_workspace/work/${tempId}/template".replace("${tempId}", id))
				+ "/infopath/template.xml";
		File f = new File(path);
		SAXReader reader = new SAXReader();
		disableExternalEntities(reader);
		try {
			return reader.read(f);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Document getBlankDocument(String flag) {
		String path;
		// Only "1" selects subTemplate.xml; any other value, including null, selects template.xml.
		if ("1".equals(flag)) {
			path = ("xfile_workspace/work/${tempId}/template".replace(
					"${tempId}", id)) + "/infopath/subTemplate.xml";
		} else {
			path = ("xfile_workspace/work/${tempId}/template".replace(
					"${tempId}", id)) + "/infopath/template.xml";
		}
		File f = new File(path);
		SAXReader reader = new SAXReader();
		disableExternalEntities(reader);
		try {
			return reader.read(f);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 禁止解析外部实体和外部DTD
	private void disableExternalEntities(SAXReader reader) {
		// If one feature is rejected, the exception is printed and the features after it are not
		// set.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		// A null is ignored and the previous value is kept; only the current stack trace is
		// printed.
		if (templateId == null) {
			Thread.currentThread().dumpStack();
		} else {
			this.templateId = templateId;
		}
	}

	// 解析默认view文件名
	public String getDefaultView() {
		// Finds the views element's default name, then the matching view, and returns its mainpane
		// transform file (e.g. a .xsl name). Returns null when there is no default or no view
		// matches.
		Document doc = Dom4jUtil.readDocument(getWorkPath() + "/infopath/manifest.xsf");
		Element defaultViewEle = (Element) doc.selectSingleNode("/xsf:xDocumentClass/xsf:views");
		String defaultname = defaultViewEle.attributeValue("default");
		if (defaultname == null)
			return null;
		List list = doc.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view");
		for (int i = 0; i < list.size(); ++i) {
			Element ele = (Element) list.get(i);
			String flag = ele.attributeValue("name");
			if (flag.equals(defaultname)) {
				Element element = ele.element("mainpane");
				return element.attributeValue("transform");
			}
		}
		return null;
	}

	// 解析所有view页面名称
	public List<String> getViewsName() {
		// Lists the mainpane transform files in manifest order, skipping mainpanes without one.
		Document doc = Dom4jUtil.readDocument(getWorkPath() + "/infopath/manifest.xsf");
		List<String> viewsname = new ArrayList<String>();
		List list = doc.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view/xsf:mainpane");
		for (int i = 0; i < list.size(); ++i) {
			Element ele = (Element) list.get(i);
			String s = ele.attributeValue("transform");
			if (s != null) {
				viewsname.add(s);
			}

		}
		return viewsname;
	}

	// 获取schema文件名
	private String getSchemaFile(Document doc) {
		// Returns the name of the first file entry whose fileProperties has a child with
		// name="namespace", or null when none does.
		String schema = "";
		List list = doc.selectNodes("/xsf:xDocumentClass/xsf:package/xsf:files/xsf:file");
		for (int i = 0; i < list.size(); ++i) {
			Element ele = (Element) list.get(i);
			Element sonele = ele.element("fileProperties");
			List sonlist = sonele.elements();
			for (int j = 0; j < sonlist.size(); ++j) {
				Element element = (Element) sonlist.get(j);
				String s = element.attributeValue("name");
				if (s != null && s.equals("namespace")) {
					schema = ele.attributeValue("name");
					return schema;
				}
			}
		}
		return null;
	}

	// 解析sampleData文件名，暂时不用
	private String getSampleDate(Document doc) {
		// Matches on value="sampleData" rather than on name; entries without fileProperties are
		// skipped.
		String samplefile = "";
		List list = doc.selectNodes("/xsf:xDocumentClass/xsf:package/xsf:files/xsf:file");
		for (int i = 0; i < list.size(); ++i) {
			Element ele = (Element) list.get(i);
			Element sonele = ele.element("fileProperties");
			if (sonele != null) {
				List sonlist = sonele.elements();
				for (int j = 0; sonlist != null && j < sonlist.size(); ++j) {
					Element element = (Element) sonlist.get(j);
					String s = element.attributeValue("value");
					if (s != null && s.equals("sampleData")) {
						samplefile = ele.attributeValue("name");
						return samplefile;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param name
	 *            控件名字
	 * @return 下拉控件中的字段
	 */
	public List<ListData> getListData(String name) {
		// substring keeps the slash, e.g. "a/b" becomes "/b"; the overload trims both names again
		// with Util_lbq.getLastTrail before comparing.
		if (name.indexOf('/') != -1)
			name = name.substring(name.lastIndexOf('/'));
		List<ListData> datas = new ArrayList<ListData>();
		String path = getWorkPath();
		Document doc = Dom4jUtil.readDocument(path + "/infopath/manifest.xsf");
		String viewpath = path + "/infopath/" + getDefaultView();
		Document viewDoc = Dom4jUtil.readDocument(viewpath);
		datas = getListData(name, viewDoc);

		return datas;
	}

	private List<ListData> getListData(String name, Document viewDoc) {
		List<ListData> datas = new ArrayList<ListData>();
		// Searches select elements in the default view. For each whose binding matches, the type
		// comes from the first same-named element in model.xml, which is re-read per match. Each
		// option becomes a ListData with that type, its text with tabs and newlines removed, and
		// its value ("" when absent).
		List list = viewDoc.selectNodes("//*/select");
		for (int i = 0; list != null && i < list.size(); ++i) {
			Element ele = (Element) list.get(i);
			String bindname = ele.attributeValue("binding");
			// 要拿出最后一段
			bindname = Util_lbq.getLastTrail(bindname);
			name = Util_lbq.getLastTrail(name);
			if (bindname == null || name == null || !bindname.equals(name))
				continue;
			// 通过model中获取元素数据type
			Document modelDoc = getDOMModel();
			List elelist = modelDoc.selectNodes("//*/"+name);
			Element keyEle = (Element) elelist.get(0);
			String type = null;
			if (keyEle != null) {
				type = new XFileField(keyEle).getType();
			}
			List optionList = ele.elements("option");
			for (int j = 0; optionList != null && j < optionList.size(); ++j) {
				ListData data = new ListData();
				data.setType(type);
				Element optionEle = (Element) optionList.get(j);
				if (optionEle != null) {
					data.setLable(optionEle.getText().replace("\t", "")
							.replace("\n", ""));
				}
				String value = optionEle.attributeValue("value");
				if (value == null)
					value = "";
				data.setValue(value);
				datas.add(data);
			}

		}
		return datas;
	}

	/**
	 * 判断al节点下是否有Xhtml类型的叶子节点
	 * 
	 * @param ele
	 * @return
	 */
	private boolean isXhtmlType(Element ele) {
		if (ele == null)
			return false;
		boolean flag = false;
		List<Element> sonlist = Util_lbq.getAllLeafage(ele);
		for (int i = 0; i < sonlist.size(); ++i) {
			Element son = sonlist.get(i);
			String type = son.attributeValue("namespace");
			if (type != null
					&& type.equals("http://www.w3.org/1999/xhtml")) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	
	/**
	 * 根据输入的节点集合，在DOM树中找到这些节点，并查找这些节点下的所有子节点的名字(不包括自己的名字)
	 * 
	 * @param paths
	 * @param templateDoc
	 * @return
	 */
	private List<String> getAllSonNodeList(List<String> paths,Document templateDoc) {
		// For each XPath, adds the names of all descendants, not the node itself, keeping
		// duplicates. Any exception makes the whole result null.
		try {
			List<String> nodes = new ArrayList<String>();
			List<Element> sonNodes = new ArrayList<Element>();
			for (String path : paths) {
				sonNodes = templateDoc.selectNodes(path + "//*");
				if (sonNodes == null || sonNodes.size() == 0)
					continue;
				for (Element sonEle : sonNodes) {
					String name = sonEle.getName();
					nodes.add(name);
				}
			}
			return nodes;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获得需要签名框的节点和其所有子节点的名字
	 * 
	 * @return nodes
	 */
	private List<String> getSignBlockEles() {
		// Resolves the manifest's signature block paths against template.xml; build marks these
		// names visable="no" in model.xml. Returns null on failure.
		try {
			Document manifestDoc = Dom4jUtil
					.readDocument(getWorkPath() + "/infopath/manifest.xsf");
			Document templateDoc = Dom4jUtil.readDocument(getWorkPath()
					+ "/infopath/template.xml");
			ExtractSignRelationInfo extractSignRelationInfo = new ExtractSignRelationInfo();
			extractSignRelationInfo.setManDoc(manifestDoc);
			List<String> paths = extractSignRelationInfo
					.getSignBlockPaths();
			return getAllSonNodeList(paths,templateDoc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
