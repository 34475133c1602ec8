/*
 * Each test writes a login file, empties the usbkey folder and deletes old stamps. It then runs
 * signSourceDispose to completion and checks the two GIFs it writes by bytes, size and pixel
 * colours.
 */
package com.briraria.passsyn.xfile.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briraria.passsyn.xfile.XFileManager;
import com.briraria.passsyn.xfile.model.FileUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * XFileManager.signSourceDispose 在 SignConstant.SIGNPATH 下写出 有效.gif 和 无效.gif。
 * USB Key 替代件的文件夹是工作目录下的 usbkey（security-manager.xml），登录状态来自 xfile.login 给出的文件。
 */
public class SignStampJobTest {
	private final File key = new File("usbkey");
	private final File valid = new File(SignConstant.SIGNPATH, "有效.gif");
	private final File invalid = new File(SignConstant.SIGNPATH, "无效.gif");

	@Before
	public void login() throws Exception {
		// A new temp file for each test; userName is the name drawn on the stamp when the key has
		// no vaild object.
		File login = File.createTempFile("login", ".properties");
		Files.write(login.toPath(), "pinNumber=1234\nuserName=张三\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("xfile.login", login.getPath());
		FileUtil.deleteFile(key);
		key.mkdirs();
		// Old stamps are deleted so a test cannot pass on images from an earlier run.
		valid.delete();
		invalid.delete();
	}

	@After
	public void logout() {
		System.clearProperty("xfile.login");
	}

	/** signSourceDispose 在自己的线程里工作：等它结束 */
	private static void signSourceDispose() throws InterruptedException {
		XFileManager.signSourceDispose();
		// Joins every live CertificateSourceDispose thread; without this the assertions could read
		// the images before they are written.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof CertificateSourceDispose)
				t.join();
	}

	/** USB Key 中有 vaild 对象：有效印章就是它，无效印章是把它压在空白底图上 */
	@Test
	public void stampsFromTheKeysValidObject() throws Exception {
		BufferedImage red = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics g = red.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 20);
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(red, "gif", gif);
		Files.write(new File(key, "vaild").toPath(), gif.toByteArray());

		signSourceDispose();

		// The valid stamp must be the stored GIF bytes, unchanged.
		assertArrayEquals(gif.toByteArray(), Files.readAllBytes(valid.toPath()));
		BufferedImage pressed = ImageIO.read(invalid);
		// The pressed image is 160 wide; the red 40x20 image covers the point (80, 50), while the
		// corner (5, 5) stays white.
		assertEquals(160, pressed.getWidth());
		assertEquals(Color.RED.getRGB(), pressed.getRGB(80, 50));
		assertEquals(Color.WHITE.getRGB(), pressed.getRGB(5, 5));
	}

	/** USB Key 中没有 vaild 对象：有效印章是在空白底图上写登录用户的名字 */
	@Test
	public void stampsDrawnWithTheUsersName() throws Exception {
		signSourceDispose();

		BufferedImage drawn = ImageIO.read(valid);
		assertEquals(160, drawn.getWidth());
		int dark = 0;
		for (int x = 0; x < drawn.getWidth(); x++)
			for (int y = 0; y < drawn.getHeight(); y++)
				if ((drawn.getRGB(x, y) & 0xFF) < 128)
					dark++;
		assertTrue("name drawn", dark > 50);
		assertEquals(100, ImageIO.read(invalid).getHeight());
	}
}
