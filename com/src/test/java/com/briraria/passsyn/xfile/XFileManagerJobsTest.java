/*
 * Checks the XFileManager jobs a caller uses outside the UI. Templates are imported from test
 * resources. A template and its data are turned into bytes and restored after the workspace is
 * emptied, then compared file by file through files. Two rows of the source form are transformed
 * into the target form by field rules. cleanWorkSpace is checked to keep only PRINT_TEMPLATE
 * entries. Every test starts from an empty xfile_workspace/work.
 */
package com.briraria.passsyn.xfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briraria.passsyn.xfile.model.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.dom4j.DocumentHelper;
import org.junit.Before;
import org.junit.Test;

/**
 * xfile 的模板与数据转成字节、按规则转换表单、清理工作目录，经由 XFileManager，如调用方那样使用。
 * 工作目录是构建目录中的 xfile-test（见 pom），库在其下的 xfile_workspace/ 中工作。
 */
public class XFileManagerJobsTest {
	private static final File WORK = new File("xfile_workspace/work");
	/**
	 * Data for srcform must use this namespace for its values to be found by field name.
	 */
	private static final String SRC_NS = "http://schemas.microsoft.com/office/infopath/2003/myXSD/srcform";

	@Before
	public void emptyWorkFolder() {
		FileUtil.deleteFile(WORK);
		WORK.mkdirs();
	}

	/** 从 src/test/resources/forms/ 下的文件夹导入模板（importTemplateWithId） */
	private XFileTemp importForm(String id) throws Exception {
		File folder = new File(getClass().getResource("/forms/" + id).toURI());
		XFileResult result = XFileManager.importTemplateWithId(id, folder.getPath());
		// Import must report FINISH before the result is used as a template.
		assertEquals(XFileResult.STATE.FINISH, result.getState());
		return (XFileTemp) result.getResult();
	}

	/** 源表单的数据，重复组 row 有两行 */
	private XFileData twoRows(XFileTemp temp) throws Exception {
		XFileData data = new XFileData(temp);
		// Two row elements make name and amount repeat, so values come back as lists of two.
		data.setContent(DocumentHelper.parseText("<my:myFields xmlns:my=\"" + SRC_NS + "\"><my:title>采购</my:title>"
				+ "<my:rows><my:row><my:name>纸</my:name><my:amount>3</my:amount></my:row>"
				+ "<my:row><my:name>笔</my:name><my:amount>12</my:amount></my:row></my:rows></my:myFields>"));
		return data;
	}

	private static Map<String, String> files(String folder) throws Exception {
		// A TreeMap keyed by relative path makes the comparison independent of the order in which
		// the walk returns files.
		Map<String, String> files = new TreeMap<String, String>();
		Path base = new File(folder).toPath();
		try (Stream<Path> paths = Files.walk(base)) {
			// Only regular files are kept, so empty directories do not affect equality.
			for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				files.put(base.relativize(p).toString(), new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
			}
		}
		return files;
	}

	/** 模板和表单数据转成字节，清空工作目录后再还原，文件和编号都相同 */
	@Test
	public void templateAndDataGoToBytesAndBack() throws Exception {
		XFileTemp temp = importForm("srcform");
		XFileData data = twoRows(temp);
		byte[] tempBytes = XFileManager.toBytes(temp);
		byte[] dataBytes = XFileManager.toBytes(data);
		// Snapshots are taken before the workspace is cleared, because the originals are gone
		// afterwards.
		Map<String, String> tempFiles = files(temp.getWorkPath());
		Map<String, String> dataFiles = files(data.getWorkPath());
		assertTrue(tempFiles.containsKey("metainfo/model.xml"));
		assertTrue(dataFiles.get("data.xml").contains("笔"));

		// Emptying the workspace forces the restore to rebuild everything from the bytes alone.
		emptyWorkFolder();
		// The template id is passed next to the bytes, and the restored template must report it.
		XFileTemp temp2 = XFileManager.toXFileTemplate(tempBytes, "srcform");
		XFileData data2 = XFileManager.toXFileData(dataBytes);

		assertEquals(temp.getId(), temp2.getId());
		assertEquals("srcform", temp2.getTemplateId());
		assertEquals(tempFiles, files(temp2.getWorkPath()));
		assertEquals(data.getId(), data2.getId());
		assertEquals(data.getTempId(), data2.getTempId());
		assertEquals(data.getTemplateId(), data2.getTemplateId());
		assertEquals(dataFiles, files(data2.getWorkPath()));
		// Values come back in row order.
		assertEquals(Arrays.asList("纸", "笔"), data2.getValue("srcform:[name]"));
		// 还原后的模板和数据可以再次转成字节
		assertNotNull(XFileManager.toBytes(temp2));
		assertNotNull(XFileManager.toBytes(data2));
		// 字节不全时报错，不还原出没有编号的表单数据
		try {
			// Half of the data bytes must throw; fail() raises an Error, which the catch of
			// Exception does not swallow.
			XFileManager.toXFileData(Arrays.copyOf(dataBytes, dataBytes.length / 2));
			fail();
		} catch (Exception e) {
		}
	}

	/** 按规则把源表单的两行转成目标表单（HSQLDB 内存库） */
	@Test
	public void transformMapsTwoRowsIntoTargetForm() throws Exception {
		XFileTemp src = importForm("srcform");
		XFileTemp dst = importForm("dstform");
		RuleSet rules = new RuleSet();
		// Each relation maps a target field (first) to a source field (second).
		rules.addRuler(new FieldRelation("dstform:[itemName]", "srcform:[name]"));
		rules.addRuler(new FieldRelation("dstform:[itemAmount]", "srcform:[amount]"));

		// One source form is transformed with no fourth argument.
		List<XFile> out = XFileManager.transform(Collections.singletonList(new XFile(src, twoRows(src))), dst, rules, null);

		// One source form yields one target form, whose values keep both rows in order as text.
		assertEquals(1, out.size());
		XFileData result = out.get(0).getData();
		assertEquals("dstform", result.getTempId());
		assertEquals(Arrays.asList("纸", "笔"), result.getValue("dstform:[itemName]"));
		assertEquals(Arrays.asList("3", "12"), result.getValue("dstform:[itemAmount]"));
		assertTrue(new File(result.getWorkPath(), "data.xml").isFile());
	}

	/** cleanWorkSpace 保留 PRINT_TEMPLATE 开头的，删除其余 */
	@Test
	public void cleanWorkSpaceKeepsPrintTemplates() throws Exception {
		importForm("srcform");
		// The entries are a folder and a file that start with PRINT_TEMPLATE, plus a loose file
		// that does not.
		new File(WORK, "PRINT_TEMPLATE_1/template").mkdirs();
		Files.write(new File(WORK, "PRINT_TEMPLATE_2").toPath(), new byte[] { 1 });
		Files.write(new File(WORK, "loose.txt").toPath(), new byte[] { 2 });

		XFileManager.cleanWorkSpace();

		// Sorted because File.list returns names in no fixed order.
		String[] left = WORK.list();
		Arrays.sort(left);
		assertArrayEquals(new String[] { "PRINT_TEMPLATE_1", "PRINT_TEMPLATE_2" }, left);
		assertTrue(new File(WORK, "PRINT_TEMPLATE_1/template").isDirectory());
		// The imported template's folder is removed along with the loose file.
		assertFalse(new File(WORK, "srcform").exists());
	}
}
