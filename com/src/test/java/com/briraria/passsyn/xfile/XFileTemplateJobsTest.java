/*
 * Exercises templates and form data through the entry points a caller uses. XFileManager creates,
 * imports and exports templates, and XFileTemp gives their views, model, blank document, list
 * options and HTML. XFileData holds one filled form with its values and attachments. Every test
 * starts from an empty xfile_workspace/work, and the assertions that nothing was written under it
 * depend on that reset. Most tests import the leave form from the test resources first and then
 * inspect files under the template's work path. Scratch files such as leave.xsn, bad.xsn,
 * leave.xfi, tmp, restricted and packed go into the current directory.
 */
package com.briraria.passsyn.xfile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briraria.passsyn.xfile.model.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * xfile 的新建、导入、导出模板，HTML 预览，模板的视图与模型，表单数据，经由 XFileManager、XFileTemp、XFileData，如调用方那样使用；
 * 以及 XFileTemp 的编号规则和解包时对路径的检查。请假单 leave 在 src/test/resources/forms/ 中。
 */
public class XFileTemplateJobsTest {
	/**
	 * Relative to the process working directory; templates appear as folders named by their id
	 * directly under it, which is what the WORK.list() and new File(WORK, ...) checks look at.
	 */
	private static final File WORK = new File("xfile_workspace/work");

	@Before
	public void emptyWorkFolder() {
		// Deleted and recreated before each test, so leftovers from an earlier test or run cannot
		// satisfy or break the empty-folder assertions.
		FileUtil.deleteFile(WORK);
		WORK.mkdirs();
	}

	private static File form(String id) throws Exception {
		// Converts the resource URL through a URI into a File, which works only for a file: URL,
		// so the test resources must be on disk and not inside a jar.
		return new File(XFileTemplateJobsTest.class.getResource("/forms/" + id).toURI());
	}

	private static XFileTemp leave() throws Exception {
		// The state is not checked; a failed import returns null (see importStopsWhenUnpackFails),
		// and this call then ends the test with a NullPointerException.
		return (XFileTemp) XFileManager.importTemplateWithId("leave", form("leave").getPath()).getResult();
	}

	private static String read(String path) throws Exception {
		// Accepts either a file: URI or a plain path and decodes the bytes as UTF-8, so the
		// Chinese text in forms compares correctly.
		File f = path.startsWith("file:") ? new File(new URI(path)) : new File(path);
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * File.list() returns names in no defined order, so name lists are compared only after
	 * sorting.
	 */
	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}

	/** 新建空白模板（FreeMarker 文件），保存生成 model.xml，预览成 HTML；编号即前缀 */
	@Test
	public void newBlankTemplateSavesAndPreviews() throws Exception {
		// The argument becomes the template id; the internal id from getId is a separate,
		// generated value that must start with a letter and hold only letters and digits.
		XFileResult result = XFileManager.newXFileTemplate("T1");
		XFileTemp temp = (XFileTemp) result.getResult();
		assertEquals(XFileResult.STATE.FINISH, result.getState());
		assertEquals("T1", temp.getTemplateId());
		assertTrue(temp.getId().matches("[a-zA-Z][a-zA-Z0-9]*"));

		// The model, the blank document and the view names are read only after save().
		temp.save();
		assertEquals(temp.getId(), temp.getModel().getId());
		assertEquals("myFields", temp.getModel().getRoot().getName());
		Element root = temp.getBlankDocument().getRootElement();
		assertEquals(temp.getId(), root.getNamespacePrefix());
		// The id must appear as a whole path segment, between slashes, so a URI where it is only
		// part of a longer segment fails.
		assertTrue(root.getNamespaceURI().contains("/" + temp.getId() + "/"));
		assertEquals(asList("View 1"), XFileManager.allViewSName(temp));
		// Both the template preview and a fresh data preview are rendered; a blank template has no
		// fields, so only the body tag is looked for.
		assertTrue(read(temp.getHtml()).contains("<body>"));
		assertTrue(read(new XFileData(temp).getHtml()).contains("<body>"));
	}

	/** XFileTemp(id, created)：'-' 变 '_'；新建时空编号另生成；不新建时不写文件 */
	@Test
	public void templateIdRules() throws Exception {
		XFileTemp existing = new XFileTemp("a-b", false);
		assertEquals("a_b", existing.getId());
		assertFalse(new File(WORK, "a_b").exists());

		XFileTemp named = new XFileTemp("my-form", true);
		assertEquals("my_form", named.getId());
		// With created=true the manifest is written with the normalised id filled in: my-form
		// appears as :my_form: and -my_form- in manifest.xsf.
		assertTrue(read(named.getWorkPath() + "/infopath/manifest.xsf").contains(":my_form:-my_form-"));

		// null and the empty string are treated alike: a generated id is used and
		// infopath/template.xml is still written.
		for (String empty : new String[] { null, "" }) {
			XFileTemp temp = new XFileTemp(empty, true);
			assertTrue(temp.getId().matches("[a-zA-Z][a-zA-Z0-9]*"));
			assertTrue(new File(temp.getWorkPath(), "infopath/template.xml").isFile());
		}
	}

	/** 从 gcab 打的 .xsn 和从文件夹导入；importTemplate 的编号 '-' 变 '_'，模板编号不变 */
	@Test
	public void importFromXsnCabAndFromFolder() throws Exception {
		File xsn = new File("leave.xsn").getAbsoluteFile();
		// Needs gcab on the PATH: -c creates the cabinet and -z compresses it. The files are
		// listed by name in sorted order and stored relative to the form folder, because the
		// process runs inside it.
		List<String> cmd = new ArrayList<String>(asList("gcab", "-cz", xsn.getPath()));
		cmd.addAll(sorted(form("leave").list()));
		// A non-zero exit code fails here, before any import is tried.
		assertEquals(0, new ProcessBuilder(cmd).directory(form("leave")).inheritIO().start().waitFor());

		XFileResult result = XFileManager.importTemplateWithId("leave", xsn.getPath());
		XFileTemp temp = (XFileTemp) result.getResult();
		assertEquals(XFileResult.STATE.FINISH, result.getState());
		assertEquals("leave", temp.getTemplateId());
		// The unpacked infopath folder must hold exactly the files of the source folder.
		assertEquals(sorted(form("leave").list()), sorted(new File(temp.getWorkPath(), "infopath").list()));
		assertTrue(read(temp.getWorkPath() + "/infopath/manifest.xsf").contains("publishUrl=\"\""));
		// The third model child is days, declared as integer in the schema (field order applicant,
		// kind, days, as in templateIntrospection).
		assertEquals("integer", temp.getModel().getRoot().getChildren().get(2).getType());

		XFileTemp named = (XFileTemp) XFileManager.importTemplate("leave-2", form("leave").getPath()).getResult();
		assertEquals("leave_2", named.getId());
		assertEquals("leave-2", named.getTemplateId());
		XFileTemp dashed = (XFileTemp) XFileManager.importTemplateWithId("leave-3", form("leave").getPath()).getResult();
		assertEquals("leave_3", dashed.getId());
		assertEquals("leave-3", dashed.getTemplateId());
		// importTemplateWithId also writes metainfo/model.xml for the template.
		assertTrue(new File(dashed.getWorkPath(), "metainfo/model.xml").isFile());
		// A null template id is allowed: the template gets a generated id and getTemplateId stays
		// null.
		XFileTemp fresh = (XFileTemp) XFileManager.importTemplate(null, xsn.getPath()).getResult();
		assertTrue(new File(fresh.getWorkPath(), "metainfo/model.xml").isFile());
		assertNull(fresh.getTemplateId());
	}

	/** 解不开的文件：不再导入，工作目录中不留模板 */
	@Test
	public void importStopsWhenUnpackFails() throws Exception {
		File bad = new File("bad.xsn");
		// Plain text under an .xsn name, so unpacking must fail.
		Files.write(bad.toPath(), "not a cabinet".getBytes(StandardCharsets.UTF_8));
		// Failure comes back as a null return, not as a result in a failed state.
		assertNull(XFileManager.importTemplate("bad", bad.getPath()));
		assertNull(XFileManager.importTemplateWithId("bad", bad.getPath()));
		// Neither failed import may leave anything under WORK.
		assertEquals(0, WORK.list().length);
	}

	/** 导出成 .xfi（CAB），再导入，得到同样的文件 */
	@Test
	public void exportThenImportAgain() throws Exception {
		XFileTemp temp = leave();
		File xfi = new File("leave.xfi");
		// Success is reported as a boolean, and the .xfi file is written at the given path.
		assertTrue(XFileManager.exportTemplate(temp, xfi.getPath()));

		XFileTemp again = (XFileTemp) XFileManager.importTemplate("again", xfi.getPath()).getResult();
		File in = new File(temp.getWorkPath(), "infopath"), out = new File(again.getWorkPath(), "infopath");
		assertEquals(sorted(in.list()), sorted(out.list()));
		// Every file must round-trip unchanged, compared as UTF-8 text.
		for (String name : in.list())
			assertEquals(read(in + "/" + name), read(out + "/" + name));
		// The model rebuilt from the re-imported files still has the three leave fields.
		assertEquals(3, again.getModel().getRoot().getChildren().size());
	}

	/** 模板预览，getHtml1 在另写的 view2.html 中给一个字段加黑底；数据预览带数据、控件禁用；临时目录在 java.io.tmpdir 之中 */
	@Test
	public void htmlPreviews() throws Exception {
		File tmp = new File("tmp").getAbsoluteFile();
		tmp.mkdirs();
		String oldTmp = System.getProperty("java.io.tmpdir");
		// Points java.io.tmpdir at ./tmp for this test; the finally block restores it. The final
		// loop fails if the folder that holds tmp has an entry starting with tmpx, which would be
		// a temporary folder placed beside tmpdir instead of inside it.
		System.setProperty("java.io.tmpdir", tmp.getPath());
		try {
			XFileTemp temp = leave();
			String view1 = read(temp.getHtml());
			// The template preview renders the applicant field read-only: contentEditable false
			// and disabled true.
			assertTrue(view1.contains("xd:binding=\"my:applicant\" style=\"WIDTH: 130px\" contentEditable=\"false\" disabled=\"true\""));
			// Called twice, and both calls must give the same page, so a second marking must not
			// build on view2.html from the first.
			for (int i = 0; i < 2; i++) {
				String view2 = read(temp.getHtml1("/myFields/applicant"));
				// The expected page is view1 with BACKGROUND-COLOR: #000000; inserted before each
				// style that starts with WIDTH; every other character must match.
				assertEquals(view1.replace("style=\"WIDTH", "style=\"BACKGROUND-COLOR: #000000;WIDTH"), view2);
			}
			// Marking must leave view1.html on disk as the unmarked page.
			assertEquals(view1, read(temp.getWorkPath() + "/infopath/view1.html"));

			// 还没有 view1.html 时在视图中加黑底（前缀取自 manifest 中重复组的片段）
			XFileTemp src = (XFileTemp) XFileManager.importTemplate("src", form("srcform").getPath()).getResult();
			assertTrue(read(src.getHtml1("/myFields/rows/row/name"))
					.contains("xd:binding=\"my:name\" style=\"BACKGROUND-COLOR: #000000;\""));
			// 已有 view1.html 时只标出所问的字段，不标名字以它开头的字段
			XFileTemp exp = SmallForm.importForm("exp", "my", "<~total/><~totalDue/>");
			// Renders first, so view1.html exists before getHtml1 marks a field.
			exp.getHtml();
			String marked = read(exp.getHtml1("/myFields/total"));
			// split with limit -1 keeps trailing empty parts, so the number of parts minus one is
			// the exact count of BACKGROUND-COLOR. total must be marked once, and totalDue, whose
			// name starts with total, not at all.
			assertEquals(1, marked.split("BACKGROUND-COLOR", -1).length - 1);
			// (?s) lets .* cross line breaks, and [^>]* keeps the marker inside the same tag as
			// the my:total binding.
			assertTrue(marked.matches("(?s).*xd:binding=\"my:total\"[^>]*BACKGROUND-COLOR.*"));

			XFileData data = new XFileData(temp);
			Document doc = data.getContent();
			doc.getRootElement().element("applicant").setText("张三");
			// The edited document is handed back with setContent before getHtml renders the data.
			data.setContent(doc);
			String html = read(data.getHtml());
			// The data preview shows the entered value inside the disabled span.
			assertTrue(html.contains("disabled=\"true\">张三</span>"));

			// 视图转换不出 HTML 时报错，不返回没有生成的页面
			XFileTemp fmt = SmallForm.importForm("fmt", "my", "<~total/>");
			File view = new File(fmt.getWorkPath(), "infopath/view1.xsl");
			// InfoPath 视图常用的格式化函数，Saxon 中没有
			Files.write(view.toPath(), read(view.getPath()).replace("<xsl:value-of select='.//my:total'/>",
					"<xsl:value-of xmlns:xdFormatting='http://schemas.microsoft.com/office/infopath/2003/xslt/formatting'"
							+ " select='xdFormatting:formatString(.//my:total, \"number\", \"numDigits:2;\")'/>").getBytes(StandardCharsets.UTF_8));
			try {
				// fail runs only if getHtml returns. The expected RuntimeException skips it, and
				// fail's AssertionError is an Error, so the catch does not swallow it.
				fail(fmt.getHtml());
			} catch (RuntimeException e) {
			}
		} finally {
			System.setProperty("java.io.tmpdir", oldTmp);
		}
		for (String name : tmp.getParentFile().list())
			assertFalse(name, name.startsWith("tmpx"));
	}

	/** 视图名、默认视图、模型树、空白文档、下拉框的选项 */
	@Test
	public void templateIntrospection() throws Exception {
		XFileTemp temp = leave();
		// Display names and view file names are asserted in the same positions: 填写 goes with
		// view1.xsl and 打印 with view2.xsl.
		assertEquals(asList("填写", "打印"), XFileManager.allViewSName(temp));
		assertEquals(asList("view1.xsl", "view2.xsl"), temp.getViewsName());
		assertEquals("view1.xsl", temp.getDefaultView());

		XFileModel model = temp.getModel();
		assertEquals("leave", model.getId());
		List<String> fields = new ArrayList<String>();
		// Leaf fields come back in schema order; a ref name is the model id plus the field name in
		// brackets, e.g. leave:[days].
		for (XFileField f : model.getRoot().getleafageXFileField())
			fields.add(f.getRefName() + " " + f.getType());
		assertEquals(asList("leave:[applicant] string", "leave:[kind] string", "leave:[days] integer"), fields);
		// The blank document already holds the default value 1 for kind.
		assertEquals("1", temp.getBlankDocument().getRootElement().element("kind").getText());

		List<String> items = new ArrayList<String>();
		// Options of the drop-down bound to the given field path, each giving type, value and
		// label, e.g. string 1 事假.
		for (ListData d : temp.getListData("/myFields/kind"))
			items.add(d.getType() + " " + d.getValue() + " " + d.getLable());
		assertEquals(asList("string 1 事假", "string 2 病假"), items);

		// 用简单类型限制定义的字段：类型是去掉前缀的基类型
		File dir = new File("restricted");
		dir.mkdirs();
		for (File f : form("leave").listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		File schema = new File(dir, "myschema.xsd");
		// The plain integer type of days is replaced by an anonymous simpleType restriction, so
		// the import has to reach the type through the restriction's base.
		Files.write(schema.toPath(), read(schema.getPath()).replace("<xsd:element name=\"days\" type=\"xsd:integer\"/>",
				"<xsd:element name=\"days\"><xsd:simpleType><xsd:restriction base=\"xsd:integer\"><xsd:minInclusive value=\"0\"/>"
						+ "</xsd:restriction></xsd:simpleType></xsd:element>").getBytes(StandardCharsets.UTF_8));
		XFileTemp restricted = (XFileTemp) XFileManager.importTemplateWithId("restricted", dir.getPath()).getResult();
		assertEquals("integer", restricted.getModel().getRoot().getChildren().get(2).getType());
	}

	/** 读字段的值（模型中的名字或路径）；加附件并列出 */
	@Test
	public void formValuesAndAttachments() throws Exception {
		XFileTemp temp = leave();
		// 连着建的表单各有编号和目录
		Set<String> ids = new HashSet<String>();
		// Six XFileData made back to back must get six distinct ids.
		for (int i = 0; i < 6; i++)
			ids.add(new XFileData(temp).getId());
		assertEquals(6, ids.size());
		// Only one id's format is checked, and a HashSet iterates in no fixed order, so it may be
		// any of the six.
		assertTrue(ids.iterator().next().matches("leave-\\d+"));
		XFileData data = new XFileData(temp);
		Document doc = data.getContent();
		doc.getRootElement().element("applicant").setText("张三");
		doc.getRootElement().element("days").setText("3");
		data.setContent(doc);
		// getValue accepts the model ref name or the XPath and returns the values as a list.
		assertEquals(asList("张三"), data.getValue("leave:[applicant]"));
		assertEquals(asList("3"), data.getValue("/myFields/days"));

		data.addAttach("b.txt", new ByteArrayInputStream("乙".getBytes(StandardCharsets.UTF_8)));
		// 流在结束前 available() 可为 0：仍要读到流尾
		data.addAttach("a.txt", new SequenceInputStream(new ByteArrayInputStream("甲".getBytes(StandardCharsets.UTF_8)),
				new ByteArrayInputStream("丙".getBytes(StandardCharsets.UTF_8))));
		// 名字中带目录的附件也存进附件目录
		data.addAttach("../c.txt", new ByteArrayInputStream("丁".getBytes(StandardCharsets.UTF_8)));
		// Lists the stored attachment files; they are sorted before comparing, so their order does
		// not matter.
		File[] attachs = data.getAttachs();
		List<String> names = new ArrayList<String>();
		for (File f : attachs)
			names.add(f.getParentFile().getName() + "/" + f.getName() + " " + read(f.getPath()));
		Collections.sort(names);
		assertEquals(asList("attach/a.txt 甲丙", "attach/b.txt 乙", "attach/c.txt 丁"), names);
		// ../c.txt would point from the attach folder to the data folder itself, and nothing may
		// be written there.
		assertFalse(new File(data.getWorkPath(), "c.txt").exists());
	}

	/** XFileTemp(byte[], id)：存档中的 tempId 须是 work 下的一层目录名，否则拒绝 */
	@Test
	public void unpackRefusesTemplateIdOutsideWork() throws Exception {
		File dir = new File("packed");
		new File(dir, "infopath").mkdirs();
		Files.write(new File(dir, "infopath/template.xml").toPath(), "<a/>".getBytes(StandardCharsets.UTF_8));
		// One tempId climbs out of work and the other names a nested folder; both must be refused.
		for (String tempId : new String[] { "../evil", "a/b" }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Packs the minimal folder with the given tempId in the map passed to FileUtil.pack.
			FileUtil.pack(dir.getPath(), bytes, Collections.singletonMap("tempId", tempId));
			try {
				new XFileTemp(bytes.toByteArray(), "t");
				fail(tempId);
			} catch (IOException e) {
				// The IOException message must name the refused tempId.
				assertTrue(e.getMessage().contains(tempId));
			}
		}
		// ../evil resolved against work would be xfile_workspace/evil; neither it nor anything
		// inside work may exist.
		assertFalse(new File("xfile_workspace/evil").exists());
		assertEquals(0, WORK.list().length);
	}
}
