/*
 * Checks how a form with a signature group is prepared at import and again before filling. The
 * first test imports a form through SmallForm, where 审批_签名域 holds an image leaf. It then reads
 * back manifest.xsf, template.xml, myschema.xsd, script.js, view1.xsl and model.xml, and finally
 * calls XFileFiller.disposeSignJSBeforeFill to rewrite script.js with the data folder. The other
 * two tests call SignViewDispose on a stylesheet built in memory, and SignJSDispose on an empty
 * script folder, which must throw. All three share xfile_workspace/work, which only the first test
 * clears.
 */
package com.briraria.passsyn.xfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briraria.passsyn.xfile.model.FileUtil;
import com.briraria.passsyn.xfile.sign.SignConstant;
import com.briraria.passsyn.xfile.sign.SignJSDispose;
import com.briraria.passsyn.xfile.sign.SignViewDispose;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * 签名设计：保存含 _签名域 字段的模板（导入时 save 运行）加入签名块、登记并生成 script.js、在各视图中隐藏未签的签章。
 */
public class SignDesignJobTest {

	@Test
	public void savingSignFormAddsSignBlocksScriptAndHiddenStamps() throws Exception {
		// Clears earlier work folders so that files left by another test cannot satisfy the checks
		// below.
		FileUtil.deleteFile(new File("xfile_workspace/work"));
		// The leaf 审批_签名域_签章 gets the xsd type base64Binary, and its name ending makes it an img
		// control in view1.xsl; 意见 has no text, so it becomes a string leaf.
		XFileTemp temp = SmallForm.importForm("signed", "my",
				"<~title/><~审批_签名域><~意见/><~审批_签名域_签章>base64Binary</~审批_签名域_签章></~审批_签名域>");
		String infopath = temp.getWorkPath() + "/infopath/";

		Document manifest = Dom4jUtil.readDocument(infopath + "manifest.xsf");
		assertEquals("/my:myFields/my:审批_签名域", manifest.valueOf("//xsf:signedDataBlock[@name='审批_签名域']/@data"));
		// The signature location /my:myFields/my:signatures1/my:signatures2 must be the same path
		// that the template, the schema and the view's hiding test use below.
		assertEquals("/my:myFields/my:signatures1/my:signatures2", manifest.valueOf("//xsf:signedDataBlock/@signatureLocation"));
		assertEquals("userEvents", manifest.valueOf("//xsf:file[@name='script.js']//xsf:property/@value"));
		assertEquals("script.js", manifest.valueOf("/xsf:xDocumentClass/xsf:scripts/xsf:script/@src"));
		// Exactly one signature holder is added to the template, so importing does not duplicate
		// it.
		assertEquals(1, Dom4jUtil.readDocument(infopath + "template.xml").selectNodes("/my:myFields/my:signatures1/my:signatures2").size());
		// The holder is declared with xsd:any, so the schema accepts whatever signature XML is
		// stored in it.
		assertEquals(1, Dom4jUtil.readDocument(infopath + "myschema.xsd").selectNodes("//xsd:element[@name='signatures2']//xsd:any").size());

		String script = new String(Files.readAllBytes(new File(infopath, "script.js").toPath()), StandardCharsets.UTF_8);
		// After import the script lists the signed blocks and the stamp folder, and declares the
		// form namespace urn:form:signed built from the id; dataBase is still the literal
		// ${dataBase} placeholder.
		assertTrue(script.contains("var signBlocks = new Array(\"审批_签名域\");"));
		assertTrue(script.contains("var fileBase = \"" + SignConstant.SIGNPATH + "\";"));
		assertTrue(script.contains("xmlns:my=\"urn:form:signed\""));
		assertTrue(script.contains("var dataBase = \"${dataBase}\";"));

		Document view = Dom4jUtil.readDocument(infopath + "view1.xsl");
		assertEquals("yes", view.valueOf("//img/@xd:disableEditing"));
		// The stamp's style is DISPLAY: none while IsSigned of the signature location reads
		// "false", so the image shows only after the block is signed.
		assertEquals("DISPLAY: none", view.valueOf("//img/xsl:if/xsl:attribute[@name='style']/xsl:choose/xsl:when["
				+ "@test='xdXDocument:GetNamedNodeProperty(/my:myFields/my:signatures1/my:signatures2, \"IsSigned\", \"false\") = \"false\"']"));
		// The attribute name visable is used exactly as the model writes it; 意见 inside the signed
		// group is marked "no".
		assertEquals("no", Dom4jUtil.readDocument(temp.getWorkPath() + "/metainfo/model.xml").valueOf("//审批_签名域/意见/@visable"));

		// 填写前的第二次生成（XFileFiller）填入数据目录和印章目录
		XFileData data = new XFileData(temp);
		// The second generation gets the absolute data folder and the template's infopath folder,
		// and rewrites script.js in place.
		new XFileFiller().disposeSignJSBeforeFill(new File(data.getWorkPath()).getAbsolutePath(), infopath);
		script = new String(Files.readAllBytes(new File(infopath, "script.js").toPath()), StandardCharsets.UTF_8);
		// The placeholder is now the absolute data path, and fileDateBase also points at the stamp
		// folder.
		assertTrue(script.contains("var dataBase = \"" + new File(data.getWorkPath()).getAbsolutePath() + "\";"));
		assertTrue(script.contains("var fileDateBase = \"" + SignConstant.SIGNPATH + "\";"));
	}

	/** 签章图片已有 xsl:if 和样式、但没有 xsl:choose：照样加上隐藏条件，后面的签章也处理 */
	@Test
	public void stampWithPlainConditionalStyleIsHiddenToo() throws Exception {
		// The first img already has an xsl:if with a style attribute but no xsl:choose; the second
		// img has no style at all.
		Document view = DocumentHelper.parseText("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
				+ " xmlns:xd='" + SmallForm.XD + "' xmlns:my='urn:form:s'><xsl:template match='/'>"
				+ "<img xd:binding='my:甲_签章'><xsl:if test=\"function-available('xdXDocument:GetDOM')\">"
				+ "<xsl:attribute name='style'>WIDTH: 80px;</xsl:attribute></xsl:if></img>"
				+ "<img xd:binding='my:乙_签章'/></xsl:template></xsl:stylesheet>");
		// Keys are the binding names without the _签章 ending (甲, 乙); values are the signature
		// locations each stamp's hiding test reads.
		Map<String, String> blocks = new HashMap<String, String>();
		blocks.put("甲", "/my:myFields/my:signatures1/my:signatures2");
		blocks.put("乙", "/my:myFields/my:signatures1/my:signatures3");
		new SignViewDispose(view, blocks).diposeSignShow();
		// Two when branches prove that both images are handled, so the second is not skipped after
		// the first.
		assertEquals(2, view.selectNodes("//img/xsl:if/xsl:attribute[@name='style']/xsl:choose/xsl:when").size());
		// The existing width text stays inside the style attribute next to the added choose.
		assertEquals("WIDTH: 80px;", view.valueOf("//img[1]/xsl:if/xsl:attribute[@name='style']/text()"));
	}

	/** 签名脚本的模板不在时，生成失败要让调用者知道 */
	@Test(expected = RuntimeException.class)
	public void missingSignScriptTemplateIsReported() throws Exception {
		// noscript is created empty, so the script template that createSignScript looks for is
		// absent.
		File noScript = new File("xfile_workspace/work/noscript"), target = new File("xfile_workspace/work/target");
		noScript.mkdirs();
		target.mkdirs();
		Map<String, String> context = new HashMap<String, String>();
		context.put("dataBase", "d");
		new SignJSDispose().createSignScript(context, noScript.getPath(), target.getPath());
	}
}
