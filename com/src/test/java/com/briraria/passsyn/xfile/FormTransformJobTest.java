/*
 * Runs XFileManager.transform end to end on small forms built by SmallForm. The cases are:
 * filtering one form's rows by a condition, merging forms of one template, mapping two forms into
 * a third template with a join rule and a condition, filtering a one-column table and data that
 * carries a foreign-namespace field, and writing an xhtml field. Each test starts from an emptied
 * work folder and checks results through XFileData.getValue, which returns one column's values as
 * a list.
 */
package com.briraria.passsyn.xfile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.briraria.passsyn.xfile.model.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * XFileManager.transform 经 complextransform1（HSQLDB 内存库）。
 * 订单表单 ord 的前缀是 pq，不是 my（newXFileTemplate 建的表单也用自己的前缀）。
 */
public class FormTransformJobTest {
	/**
	 * Template body: a title field and a repeating row of buyer, goods and qty fields.
	 */
	private static final String ORD = "<~title/><~rows><~row><~buyer/><~goods/><~qty>integer</~qty></~row></~rows>";

	@Before
	public void emptyWorkFolder() {
		FileUtil.deleteFile(new File("xfile_workspace/work"));
		new File("xfile_workspace/work").mkdirs();
	}

	/**
	 * Each row string is "buyer,goods,qty" split on ',', so "张,纸,3" gives one row. A string with
	 * fewer than three parts throws ArrayIndexOutOfBoundsException at v[2].
	 */
	private static String rows(String title, String... rows) {
		String s = "<~title>" + title + "</~title><~rows>";
		for (String r : rows) {
			String[] v = r.split(",");
			s += "<~row><~buyer>" + v[0] + "</~buyer><~goods>" + v[1] + "</~goods><~qty>" + v[2] + "</~qty></~row>";
		}
		return s + "</~rows>";
	}

	/** 一张表单、目标是它自己的模板：按条件过滤出行（LeachTableInfo） */
	@Test
	public void oneFormFilteredByCondition() throws Exception {
		XFileTemp ord = SmallForm.importForm("ord", "pq", ORD, "row");
		XFile form = new XFile(ord, SmallForm.data(ord, "pq", rows("采购", "张,纸,3", "李,笔,12", "张,墨,1")));
		Condition condition = new Condition();
		// Of the qty values 3, 12 and 1, only rows above 2 pass, and neither buyer is 王, so goods
		// 纸 and 笔 remain. The single title comes through as one value.
		condition.setExpression("ord:[qty]>2 && ord:[buyer]!='王'");

		List<XFile> out = XFileManager.transform(asList(form), ord, null, asList(condition));

		assertEquals(1, out.size());
		XFileData result = out.get(0).getData();
		assertEquals(asList("纸", "笔"), result.getValue("ord:[goods]"));
		assertEquals(asList("采购"), result.getValue("ord:[title]"));
	}

	/** 同一模板的几张表单合并成一张，空字段取模板中的默认值 */
	@Test
	public void formsOfOneTemplateMerged() throws Exception {
		// The state field carries the default 新 in the template, and neither form sets it, so the
		// merged output must show that default.
		XFileTemp ord = SmallForm.importForm("ord", "pq", "<~state>=新</~state>" + ORD, "row");
		XFile a = new XFile(ord, SmallForm.data(ord, "pq", rows("采购", "张,纸,3")));
		XFile b = new XFile(ord, SmallForm.data(ord, "pq", rows("采购", "李,笔,12", "张,墨,1")));

		// With null rules and null conditions, the rows of a and then b are merged, giving 纸, 笔,
		// 墨.
		List<XFile> out = XFileManager.transform(asList(a, b), ord, null, null);

		assertEquals(1, out.size());
		assertEquals(asList("纸", "笔", "墨"), out.get(0).getData().getValue("ord:[goods]"));
		assertEquals(asList("新"), out.get(0).getData().getValue("ord:[state]"));
	}

	/** 两个其它模板的表单按规则映射到目标（一条规则连接两表），按两表上的条件取行，行按买方重新分组到嵌套的重复组 */
	@Test
	public void formsOfOtherTemplatesMappedAndRegrouped() throws Exception {
		XFileTemp ord = SmallForm.importForm("ord", "pq", ORD, "row");
		XFileTemp cust = SmallForm.importForm("cust", "my", "<~people><~person><~name/><~city/></~person></~people>", "person");
		XFileTemp bill = SmallForm.importForm("bill", "my",
				"<~orders><~order><~buyer/><~city/><~lines><~line><~goods/><~qty>integer</~qty></~line></~lines></~order></~orders>", "order", "line");
		XFile orders = new XFile(ord, SmallForm.data(ord, "pq", rows("采购", "张,纸,3", "李,笔,12", "张,墨,1", "张,砚,5")));
		XFile people = new XFile(cust, SmallForm.data(cust, "my",
				"<~people><~person><~name>张</~name><~city>北京</~city></~person><~person><~name>李</~name><~city>上海</~city></~person></~people>"));
		RuleSet rules = new RuleSet();
		// Four rules feed bill fields from ord and cust. ord:[buyer] = cust:[name] names no bill
		// field and joins orders to people.
		rules.addRuler(new FieldRelation("bill:[buyer]", "ord:[buyer]"));
		rules.addRuler(new FieldRelation("bill:[city]", "cust:[city]"));
		rules.addRuler(new FieldRelation("bill:[goods]", "ord:[goods]"));
		rules.addRuler(new FieldRelation("bill:[qty]", "ord:[qty]"));
		rules.addRuler(new FieldRelation("ord:[buyer]", "cust:[name]"));
		rules.addRuler(new FieldRelation("note", "ord:[title]")); // 左边没有表名：不参与转换

		Condition condition = new Condition();
		// The qty test drops only 墨 (qty 1); no person lives in 广州, so the city test drops
		// nothing.
		condition.setExpression("ord:[qty]>2&&cust:[city]!='广州'");

		List<XFile> out = XFileManager.transform(asList(orders, people), bill, rules, asList(condition));

		assertEquals(1, out.size());
		XFileData result = out.get(0).getData();
		assertEquals("bill", result.getTempId());
		// Rows are regrouped by buyer: 张 with 纸 and 砚 (3 and 5), then 李 with 笔 (12). That grouping
		// gives the goods and qty order asserted below.
		assertEquals(asList("张", "李"), result.getValue("bill:[buyer]"));
		assertEquals(asList("北京", "上海"), result.getValue("bill:[city]"));
		assertEquals(asList("纸", "砚", "笔"), result.getValue("bill:[goods]"));
		assertEquals(asList("3", "5", "12"), result.getValue("bill:[qty]"));
	}

	/** 只有一列的表、数据中有模型之外的字段（另一名称空间中的字段）：都照样建表插入并过滤 */
	@Test
	public void tablesOfOneColumnOrWithFieldsOutsideTheModelFiltered() throws Exception {
		// A table with only the qty column; of 3, 1 and 5, the values 3 and 5 pass qty>2.
		XFileTemp tally = SmallForm.importForm("tally", "pq", "<~items><~item><~qty>integer</~qty></~item></~items>", "item");
		XFile form = new XFile(tally, SmallForm.data(tally, "pq",
				"<~items><~item><~qty>3</~qty></~item><~item><~qty>1</~qty></~item><~item><~qty>5</~qty></~item></~items>"));
		Condition condition = new Condition();
		condition.setExpression("tally:[qty]>2");
		List<XFile> out = XFileManager.transform(asList(form), tally, null, asList(condition));
		assertEquals(asList("3", "5"), out.get(0).getData().getValue("tally:[qty]"));

		// Template and data both carry an element in another namespace; filtering still keeps 纸
		// (qty 3) and drops 笔 (qty 1).
		XFileTemp ord = SmallForm.importForm("ord", "pq", "<ex:code xmlns:ex='urn:ex'/>" + ORD, "row");
		form = new XFile(ord, SmallForm.data(ord, "pq", "<ex:code xmlns:ex='urn:ex'>K1</ex:code>" + rows("采购", "张,纸,3", "李,笔,1")));
		condition.setExpression("ord:[qty]>2");
		out = XFileManager.transform(asList(form), ord, null, asList(condition));
		assertEquals(asList("纸"), out.get(0).getData().getValue("ord:[goods]"));
	}

	/** 备注是 xhtml 字段：值中的 & 照文字写出；合并时第一张表单没有备注，取模板的默认值而不是文字 null */
	@Test
	public void xhtmlFieldValuesWritten() throws Exception {
		XFileTemp memo = SmallForm.importForm("memo", "pq", "<~note>=待填</~note>" + ORD, "row");
		File schema = new File("forms/memo/myschema.xsd");
		// The schema's plain string note element is replaced with mixed content that allows xhtml
		// elements, and the template is imported again from forms/memo so the change takes effect.
		Files.write(schema.toPath(), new String(Files.readAllBytes(schema.toPath()), StandardCharsets.UTF_8).replace(
				"<xsd:element name='note' type='xsd:string'/>", "<xsd:element name='note'><xsd:complexType mixed='true'><xsd:sequence>"
						+ "<xsd:any minOccurs='0' maxOccurs='unbounded' namespace='http://www.w3.org/1999/xhtml' processContents='lax'/>"
						+ "</xsd:sequence></xsd:complexType></xsd:element>").getBytes(StandardCharsets.UTF_8));
		memo = (XFileTemp) XFileManager.importTemplateWithId("memo", "forms/memo").getResult();

		// &amp; is the XML escape of &, so the value read back is 纸 & 笔.
		XFile form = new XFile(memo, SmallForm.data(memo, "pq", "<~note>纸 &amp; 笔</~note>" + rows("采购", "张,纸,3", "李,笔,1")));
		Condition condition = new Condition();
		condition.setExpression("memo:[qty]>2");
		List<XFile> out = XFileManager.transform(asList(form), memo, null, asList(condition));
		assertEquals(asList("纸 & 笔"), out.get(0).getData().getValue("memo:[note]"));

		XFile a = new XFile(memo, SmallForm.data(memo, "pq", rows("采购", "张,纸,3")));
		out = XFileManager.transform(asList(a, form), memo, null, null);
		assertEquals(asList("待填"), out.get(0).getData().getValue("memo:[note]"));
	}
}
