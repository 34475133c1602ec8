/*
 * Saves inner field rules on small templates and checks what the save writes under the template's
 * work folder: infopath/script.js, the event handlers in manifest.xsf and read-only target
 * bindings in view1.xsl. Further cases cover rolling back one handler, confirming that sign-script
 * processing before filling leaves script.js unchanged, and validating rules through RuleCheck and
 * InnerField.
 */
package com.briraria.passsyn.xfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briraria.passsyn.xfile.innerrelation.AutoProduct;
import com.briraria.passsyn.xfile.innerrelation.InnerField;
import com.briraria.passsyn.xfile.innerrelation.RuleCheck;
import com.briraria.passsyn.xfile.model.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.dom4j.Document;
import org.junit.Before;
import org.junit.Test;

/**
 * XFileTemp.setInnerRuleSet 后 save 经 AutoProduct 写出 script.js、manifest 中的事件处理和视图中的只读目标字段。
 */
public class InnerRelationJobTest {

	@Before
	public void emptyWorkFolder() {
		FileUtil.deleteFile(new File("xfile_workspace/work"));
		new File("xfile_workspace/work").mkdirs();
	}

	/**
	 * Reads a file from the template's infopath folder as UTF-8 text.
	 */
	private static String infopath(XFileTemp temp, String name) throws Exception {
		return new String(Files.readAllBytes(new File(temp.getWorkPath(), "infopath/" + name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Arguments come in pairs, target then expression, so an odd count throws
	 * ArrayIndexOutOfBoundsException on the last target.
	 */
	private static void save(XFileTemp temp, String... rules) {
		RuleSet rs = new RuleSet();
		for (int i = 0; i < rules.length; i += 2)
			rs.addRuler(new FieldRelation(rules[i], rules[i + 1]));
		temp.setInnerRuleSet(rs);
		temp.save();
	}

	/** 行内的乘积和另一重复组（只有一个字段）的合计：每组一个处理函数，名称与 manifest 中登记的一致 */
	@Test
	public void rulesOverRepeatingGroupsWriteScriptAndHandlers() throws Exception {
		XFileTemp calc = SmallForm.importForm("calc", "my", "<~total/><~rows><~row><~price>double</~price><~count>integer</~count>"
				+ "<~amount>double</~amount></~row></~rows><~fees><~fee><~money>double</~money></~fee></~fees>", "row", "fee");
		// The same rules are saved twice; the assertions below expect one row handler and two
		// handlers in all, so a second save must not add duplicates.
		save(calc, "calc:[amount]", "calc:[price]*calc:[count]", "calc:[total]", "sum(calc:[money])");
		save(calc, "calc:[amount]", "calc:[price]*calc:[count]", "calc:[total]", "sum(calc:[money])");

		String script = infopath(calc, "script.js");
		assertTrue(script.startsWith("\uFEFFXDocument.DOM.setProperty(\"SelectionNamespaces\""));
		// split with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of occurrences: exactly one.
		assertEquals(1, script.split("function msoxd_row::OnAfterChange", -1).length - 1);
		assertTrue(script.contains("objectList4[0]=objectList1["));
		assertTrue(script.contains("function msoxd_fee::OnAfterChange"));
		assertTrue(script.contains("objectList4_2[0]=sum(objectList1_2[0]);"));
		assertTrue(script.contains("function setRoundedValue("));
		Document manifest = Dom4jUtil.readDocument(calc.getWorkPath() + "/infopath/manifest.xsf");
		// Each handler's match path uses the form's prefix my and points at its repeating group.
		assertEquals("/my:myFields/my:rows/my:row",
				manifest.valueOf("//xsf:domEventHandler[@handlerObject='msoxd_row']/@match"));
		assertEquals("/my:myFields/my:fees/my:fee",
				manifest.valueOf("//xsf:domEventHandler[@handlerObject='msoxd_fee']/@match"));
		assertEquals(2, manifest.selectNodes("//xsf:domEventHandler").size());
		assertEquals("userEvents", manifest.valueOf("//xsf:file[@name='script.js']//xsf:property/@value"));
		assertEquals("script.js", manifest.valueOf("/xsf:xDocumentClass/xsf:scripts/xsf:script/@src"));
		String view = infopath(calc, "view1.xsl");
		assertTrue(view.contains("<span xd:binding=\"my:amount\" xd:disableEditing=\"yes\" isTarget=\"yes\">"));
		assertTrue(view.contains("<span xd:binding=\"my:total\" xd:disableEditing=\"yes\" isTarget=\"yes\">"));
		assertTrue(new File(calc.getWorkPath(), "metainfo/model.xml").isFile());

		// 撤销指定字段的处理：manifest 文件中只去掉它的事件处理
		AutoProduct.rollback(calc.getWorkPath(), Arrays.asList("msoxd_row"));
		// The manifest is read again after rollback: the row handler is gone and the fee handler
		// is still there.
		manifest = Dom4jUtil.readDocument(calc.getWorkPath() + "/infopath/manifest.xsf");
		assertEquals(0, manifest.selectNodes("//xsf:domEventHandler[@handlerObject='msoxd_row']").size());
		assertEquals(1, manifest.selectNodes("//xsf:domEventHandler[@handlerObject='msoxd_fee']").size());
	}

	/** 每个处理函数里，objectList3_2 的每个目标都恰好赋值一次，且没有留下未替换的字段路径 */
	private static void assertEachTargetAssignedOnce(String script) {
		// No field path containing ":/myFields" may remain. For each handler, every index k found
		// in objectList3_2 must occur exactly once as "objectList4_2[k]=", which split with limit
		// -1 shows as two parts; the check stops at the first k that is absent.
		assertFalse(script, script.contains(":/myFields"));
		for (String handler : script.split("::OnAfterChange")) {
			for (int k = 0; handler.contains("objectList3_2[" + k + "]"); k++)
				assertEquals(handler, 2, handler.split("objectList4_2\\[" + k + "\\]=", -1).length);
		}
	}

	/** 一个表达式属于几个字段组、字段名互为前缀：各组的脚本各自正确 */
	@Test
	public void sharedExpressionsAndPrefixNamesGiveWorkingScript() throws Exception {
		XFileTemp shared = SmallForm.importForm("shared", "my", "<~a>double</~a><~b>double</~b><~x>double</~x><~y>double</~y><~z>double</~z>");
		// All three expressions read a, and two also read b, so one field's handler must assign
		// several targets.
		save(shared, "shared:[x]", "shared:[a]*2", "shared:[y]", "shared:[a]+shared:[b]", "shared:[z]", "shared:[a]-shared:[b]");
		assertEachTargetAssignedOnce(infopath(shared, "script.js"));

		XFileTemp prefix = SmallForm.importForm("prefix", "my", "<~tax>double</~tax><~taxRate>double</~taxRate><~sum>double</~sum>"
				+ "<~sum2>double</~sum2><~line><~p>double</~p><~v>double</~v></~line><~lineTax><~p2>double</~p2><~v2>double</~v2></~lineTax>",
				"line", "lineTax");
		// tax and taxRate, sum and sum2, and line and lineTax are name pairs where one is a prefix
		// of the other.
		save(prefix, "prefix:[sum]", "prefix:[tax]*prefix:[taxRate]", "prefix:[sum2]", "prefix:[taxRate]*2",
				"prefix:[v]", "prefix:[p]*2", "prefix:[v2]", "prefix:[p2]*3");
		String script = infopath(prefix, "script.js");
		assertEachTargetAssignedOnce(script);
		// The line handler's text, up to the next "function", must not mention lineTax; starting
		// the search at index 1 skips the handler's own "function".
		String line = script.substring(script.indexOf("function msoxd_line::"));
		assertFalse(line.substring(0, line.indexOf("function", 1)).contains("lineTax"));
	}

	/** 没有重复组的表单：字段前缀仍是 my，目标字段在视图中只读 */
	@Test
	public void ruleOnFormWithoutRepeatingGroups() throws Exception {
		XFileTemp plain = SmallForm.importForm("plain", "my", "<~a>double</~a><~b>double</~b><~c>double</~c>");
		save(plain, "plain:[c]", "plain:[a]+plain:[b]");

		Document manifest = Dom4jUtil.readDocument(plain.getWorkPath() + "/infopath/manifest.xsf");
		// Without repeating groups, the handler for a matches the field directly under myFields.
		assertEquals("/my:myFields/my:a", manifest.valueOf("//xsf:domEventHandler[@handlerObject='msoxd_a']/@match"));
		assertTrue(infopath(plain, "script.js").contains("objectList3_2[0] = xmlDom.selectSingleNode(\"/my:myFields/my:c\");"));
		assertTrue(infopath(plain, "view1.xsl").contains("<span xd:binding=\"my:c\" xd:disableEditing=\"yes\" isTarget=\"yes\">"));

		// 查看、填写前处理签批脚本：模板的 script.js 经 FreeMarker 重写后，字段关系脚本和分隔标记原样保留
		String script = infopath(plain, "script.js");
		// The data folder is created first, and script.js must read back unchanged after
		// disposeSignJSBeforeFill runs.
		File dataDir = new File("xfile_workspace/work/plain/datas/d1");
		dataDir.mkdirs();
		new XFileFiller().disposeSignJSBeforeFill(dataDir.getAbsolutePath(), plain.getWorkPath() + "/infopath");
		assertEquals(script, infopath(plain, "script.js"));
	}

	/** RuleCheck：引用已有字段的规则通过，引用不存在字段的不通过 */
	@Test
	public void ruleCheckRefusesMissingFields() throws Exception {
		Document doc = SmallForm.doc("t", "my", "<~rows><~row><~price/><~count/></~row></~rows><~total/>");
		// A sum of a product of two existing fields passes; a sum over the missing field weight
		// fails.
		assertTrue(RuleCheck.isRightInnerFieldRelation("sum(t:/myFields/rows/row/price*t:/myFields/rows/row/count)", "t:/myFields/total", doc));
		assertFalse(RuleCheck.isRightInnerFieldRelation("sum(t:/myFields/rows/row/weight)", "t:/myFields/total", doc));
		// 每次只认本表单的字段；长名不被短名截断
		Document expense = SmallForm.doc("t", "my", "<~total/><~totalDue/><~tax/>");
		// price is not in the expense form, so the rule fails. totalDue passes although total is a
		// prefix of it.
		assertFalse(RuleCheck.isRightInnerFieldRelation("t:/myFields/rows/row/price*2", "t:/myFields/total", expense));
		assertTrue(RuleCheck.isRightInnerFieldRelation("t:/myFields/totalDue*2", "t:/myFields/total", expense));
	}

	/** 目标是求和而不是单个字段的规则：判为不合理，不抛异常 */
	@Test
	public void ruleWithSumAsTargetIsNotInReason() throws Exception {
		Document doc = SmallForm.doc("t", "my", "<~a/><~b/><~c/>");
		// FieldRelation takes the target first, so the sum expression is on the target side here.
		assertFalse(InnerField.isInReason(Arrays.<Rule>asList(new FieldRelation("sum(t:/myFields/a+t:/myFields/b)", "t:/myFields/c")), doc));
	}
}
