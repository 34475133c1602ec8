/*
 * Exercises PTMessage and PTMessageTool with no broker running. Recipients are held as one
 * comma-joined string, which can be edited as an array or one node at a time. Content and appends
 * are packed into a jar, and the appends are then repointed to the jar's entries. The copy
 * constructor duplicates all properties, and a freshly filled JMS message counts as its own last
 * package.
 */
package com.briraria.passsyn.common.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briraria.passsyn.common.message.tools.PTMessageTool;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 收件人、内容，以及写成 jar 包 */
public class PTMessageTest {

	/**
	 * A fresh directory for each test, deleted afterwards, holds the append files and the jar.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recipientsAndContentRoundTrip() {
		PTMessage message = new PTMessage();
		message.setToAry(new String[] { "N0001", "N0002" });
		// setToAry joins the array in order, with a comma and no spaces.
		assertEquals("N0001,N0002", message.getTo());
		message.addTo("N0003");
		message.removeTo("N0001");
		// Adding N0003 and then removing N0001 leaves N0002,N0003, so order is kept and removal
		// matches by value.
		assertArrayEquals(new String[] { "N0002", "N0003" }, message.getToAry());

		List<String> content = new ArrayList<String>(Arrays.asList("表单", "数据"));
		message.setContent(content);
		assertEquals(content, message.getContent());
	}

	@Test
	public void writeToJarHoldsContentAndAppends() throws Exception {
		PTMessage message = new PTMessage("内容");
		byte[][] datas = { "附件一".getBytes("UTF-8"), "附件二".getBytes("UTF-8") };
		for (byte[] data : datas) {
			// Each append starts as a file URL; its bytes are later compared with the jar entry it
			// is repointed to.
			File file = tmp.newFile();
			Files.write(file.toPath(), data);
			message.getAppends().add(new PTAppend(file.toURI().toURL().toString()));
		}
		File jar = new File(tmp.getRoot(), "message.jar");
		// writeTo packs the message into the jar; only the entry named content is read back here.
		PTMessageTool.writeTo(message, jar);

		try (JarFile jarFile = new JarFile(jar)) {
			assertArrayEquals(message.getContentBytes(), jarFile.getInputStream(jarFile.getEntry("content")).readAllBytes());
		}
		// 附件地址改指 jar 内的条目后，每个附件读出原来的字节
		PTMessageTool.updateAppendUrl(message, "jar:" + jar.toURI().toURL());
		// The i-th append must read the i-th file's bytes, so appends keep their order through
		// writeTo and updateAppendUrl.
		for (int i = 0; i < datas.length; i++) {
			assertArrayEquals(datas[i], message.getAppends().get(i).getInputStream().readAllBytes());
		}
	}

	/** 复制的消息带原消息的全部属性；回执这样没有内容的消息也能复制 */
	@Test
	public void copyKeepsPropertiesAndEmptyContent() {
		PTMessage message = new PTMessage();
		message.setTo("N0002");
		message.setCategory(PTMessage.MESSAGE_CATEGORY_ACK);
		PTMessage copy = new PTMessage(message);
		assertEquals(message.getPropertyMap(), copy.getPropertyMap());
		// The ACK was built with the no-argument constructor and has no content; the copy keeps
		// that as null instead of failing.
		assertNull(copy.getContentBytes());
	}

	/** fillJMSMessage 生成的消息没有分包属性，是一整包，也就是最后一包 */
	@Test
	public void messageWithoutPackagePropertiesIsItsLastPackage() throws Exception {
		assertTrue(PTMessageTool.isLastPackage(PTMessageTool.fillJMSMessage(new PTMessage("内容"), new ActiveMQObjectMessage())));
	}
}
