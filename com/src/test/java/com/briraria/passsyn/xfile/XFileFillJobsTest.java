/*
 * Runs design, fill, view and attachment jobs through XFileManager on the test thread while a
 * second thread acts as the user. asUser starts a User thread, runs the job, then interrupts and
 * joins the user and rethrows anything it recorded. The User waits for the SWT Display that the
 * job creates on the test thread, then runs its Steps. It reads widgets through syncExec and fires
 * clicks through asyncExec. Started programs write their command lines to LOG, which awaitProgram
 * polls. Before each test WORK is emptied and LOG deleted; after each test the xfile.login
 * property is cleared.
 */
package com.briraria.passsyn.xfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.briraria.passsyn.xfile.FormState.State;
import com.briraria.passsyn.xfile.Permission.AccessFlag;
import com.briraria.passsyn.xfile.XFileResult.STATE;
import com.briraria.passsyn.xfile.model.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * xfile 的设计、填写、查看、viewAppend、填写时的签名检查和工作须知窗口，经由 XFileManager。
 * InfoPath、Word、cscript、cmd 是 stubs/bin 中的替代脚本，它们把所要打开的记入 host-programs.log；
 * 原生库 reparent 是 stubs/reparent 的替代件。窗口在 Xvfb 中打开，测试在另一线程里像用户那样操作它。
 */
public class XFileFillJobsTest {
	private static final File WORK = new File("xfile_workspace/work");
	/**
	 * Deleted before each test so that lines from an earlier test cannot match.
	 */
	private static final File LOG = new File("host-programs.log");
	/** 一张自签名证书（DER 的 BASE64），序列号 8DAF2A2566F9A593 */
	private static final String CERT = "MIIBQTCB6KADAgECAgkAja8qJWb5pZMwCgYIKoZIzj0EAwIwFDESMBAGA1UEAwwJ562+5om55Lq6MCAXDTI2MTIxNzE0NTIxNVoYDzIxMjYxMTIzMTQ1MjE1WjAUMRIwEAYDVQQDDAnnrb7mibnkurowWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQTDlz0KZvACQ4F7HeK6kvBJWQl5y7gqSU1JiDqV3UZTt+Qiync3Tu1F31CZegcKWs4jbtuRM7UJl4pc4Uzz2UgoyEwHzAdBgNVHQ4EFgQUQiYBSa71twyFggpSxF5ycqzJrt8wCgYIKoZIzj0EAwIDSAAwRQIhAMy+BFhUK0cUFes1Dq2LkpsIvcB/5FbehgbGc/dVcKDKAiBIKlwL2FKGDnRN63AAl+dJNyMGJBWkvvqZsnmF4IJP0w==";

	@Before
	public void emptyWorkFolder() {
		FileUtil.deleteFile(WORK);
		WORK.mkdirs();
		LOG.delete();
	}

	@After
	public void logout() {
		System.clearProperty("xfile.login");
	}

	/** 从 src/test/resources/forms/ 导入模板，并为它建一份数据 */
	private XFile newForm(String id) throws Exception {
		// Converting the resource URI to a File works only while the test resources are plain
		// files on disk.
		File folder = new File(getClass().getResource("/forms/" + id).toURI());
		XFileTemp temp = (XFileTemp) XFileManager.importTemplateWithId(id, folder.getPath()).getResult();
		// Each call pairs a freshly imported template with new, empty data.
		return new XFile(temp, new XFileData(temp));
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	private static String view(XFile xfile) throws Exception {
		return xfile.getTemplate().getWorkPath() + "/infopath/view1.xsl";
	}

	/** 视图中绑定到 binding 的控件 */
	private static Element control(XFile xfile, String binding) throws Exception {
		// Returns the first element in document order whose binding attribute equals the given
		// binding.
		for (Object o : Dom4jUtil.readDocument(view(xfile)).selectNodes("//*")) {
			if (binding.equals(((Element) o).attributeValue("binding")))
				return (Element) o;
		}
		throw new AssertionError("no control bound to " + binding);
	}

	private static boolean locked(Element control) {
		// A control counts as locked only when disableEditing is exactly "yes".
		return "yes".equals(control.attributeValue("disableEditing"));
	}

	private static boolean hidden(Element control) {
		String style = control.attributeValue("style");
		// Hidden means the style contains DISPLAY: none anywhere, whatever other style text
		// surrounds it.
		return style != null && style.contains("DISPLAY: none");
	}

	/** 等 probe 得到值；界面还没建好时 probe 出错，稍后再试 */
	private static <T> T await(Callable<T> probe) throws Exception {
		// Polls up to 400 times at 50 ms, so it waits about 20 seconds before failing.
		for (int i = 0; i < 400; i++) {
			try {
				T value = probe.call();
				// Both null and Boolean.FALSE mean not ready, so a probe may return an object to
				// hand back or a true/false test.
				if (value != null && !Boolean.FALSE.equals(value))
					return value;
			} catch (RuntimeException e) {
			}
			// Only runtime exceptions are retried; a checked exception or an interrupt while
			// sleeping ends the wait.
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** 等替代程序记下这一行 */
	private static void awaitProgram(final String line) throws Exception {
		// LOG may not exist until the first program writes to it, and the match is against whole
		// lines.
		await(() -> LOG.exists() && Files.readAllLines(LOG.toPath()).contains(line));
	}

	private static String absolute(String path) {
		return new File(path).getAbsolutePath();
	}

	/** 用户在另一线程里操作本线程打开的窗口 */
	private class User extends Thread {
		/**
		 * Captured in the constructor, so this is the thread that calls asUser, where the job
		 * creates its Display.
		 */
		final Thread ui = Thread.currentThread();
		final Step[] steps;
		Display display;
		/**
		 * Written on the user thread and read by the test thread after join.
		 */
		volatile Throwable failure;

		User(Step... steps) {
			this.steps = steps;
		}

		public void run() {
			try {
				// Retries until the job has created a Display on the test thread.
				display = await(() -> Display.findDisplay(ui));
				for (Step step : steps)
					step.run(this);
			} catch (Throwable t) {
				failure = t;
				// Disposing the display asynchronously takes down the open window, so the job
				// blocked on it can return.
				if (display != null)
					display.asyncExec(display::dispose);
			}
		}

		<T> T ui(Callable<T> call) {
			// syncExec blocks until the call has run on the UI thread, so the list holds exactly
			// one result when it is read; checked exceptions are wrapped because the Runnable
			// cannot throw them.
			List<T> out = new ArrayList<T>();
			display.syncExec(() -> {
				try {
					out.add(call.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			return out.get(0);
		}

		/** 各窗口中文字为 text 的按钮，没有时为 null */
		Button button(String text) {
			// Searches the controls of every open shell, breadth first, and returns the first
			// button whose text matches exactly.
			return ui(() -> (Button) controls(display.getShells()).stream()
					.filter(c -> c instanceof Button && text.equals(((Button) c).getText())).findFirst().orElse(null));
		}

		void press(String text) throws Exception {
			// Waits until the button exists, because the window may still be building.
			Button button = await(() -> button(text));
			// asyncExec does not wait for the handler, so a handler that opens another window does
			// not block the next step.
			display.asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
		}

		Shell shell(String title) throws Exception {
			// Returns the first shell whose title starts with the given text, retrying while none
			// matches.
			return await(() -> ui(() -> Arrays.stream(display.getShells()).filter(s -> s.getText().startsWith(title)).findFirst().orElse(null)));
		}
	}

	/** roots 与其下的全部控件 */
	private static List<Control> controls(Control... roots) {
		// An index loop is used because children are appended while the list is walked; a for-each
		// loop would throw ConcurrentModificationException.
		List<Control> all = new ArrayList<Control>(Arrays.asList(roots));
		for (int i = 0; i < all.size(); i++)
			if (all.get(i) instanceof Composite)
				all.addAll(Arrays.asList(((Composite) all.get(i)).getChildren()));
		return all;
	}

	interface Step {
		void run(User user) throws Exception;
	}

	/** 在本线程上运行 job（它打开窗口并等到窗口关闭），同时由用户依次做 steps */
	private <T> T asUser(Callable<T> job, Step... steps) throws Exception {
		// The user starts before the job because the job returns only when its window closes.
		User user = new User(steps);
		user.start();
		T result;
		try {
			result = job.call();
		} finally {
			// Interrupting stops a user still waiting on a step, and join guarantees the thread
			// has ended before its failure is read. An interrupt during a wait is itself recorded
			// as a failure.
			user.interrupt();
			user.join();
		}
		// Step failures surface here as assertion errors, after the job's own result.
		if (user.failure != null)
			throw new AssertionError(user.failure);
		return result;
	}

	private static final Step PRESS_FINISH = u -> u.press("完成");
	private static final Step CLOSE = u -> {
		// The fill and view windows are found by a title starting with FormSuite; closing the
		// shell, instead of pressing 完成, ends the job.
		Shell shell = u.shell("FormSuite");
		u.display.asyncExec(shell::close);
	};

	/**
	 * Imports a fresh copy of the form each time and requires FINISH, so the steps must press 完成.
	 */
	private XFile fill(String form, FormState.State state, AccessControl access, Step... steps) throws Exception {
		XFile xfile = newForm(form);
		XFileResult result = asUser(() -> XFileManager.fill(xfile, access, new FormState(state)), steps);
		assertEquals(STATE.FINISH, result.getState());
		return xfile;
	}

	/**
	 * Arguments alternate name and flag; for example ("srcform:[name]", READONLY) adds one
	 * permission.
	 */
	private static AccessControl access(Object... nameAndFlag) {
		AccessControl access = new AccessControl();
		for (int i = 0; i < nameAndFlag.length; i += 2)
			access.addPermission(new Permission((String) nameAndFlag[i], (AccessFlag) nameAndFlag[i + 1]));
		return access;
	}

	/** 设计即用 InfoPath 打开模板的 manifest.xsf，设计器关闭后才保存模板（重建 model.xml） */
	@Test
	public void designRunsInfoPathThenSaves() throws Exception {
		XFileTemp temp = newForm("srcform").getTemplate();
		// model.xml is deleted so that its return proves the template was saved after the designer
		// closed.
		File model = new File(temp.getWorkPath(), "metainfo/model.xml");
		assertTrue(model.delete());
		// 记录文件是命名管道：没有读的一方时替代程序停在记录上，就像设计器一直开着
		assertEquals(0, new ProcessBuilder("mkfifo", LOG.getPath()).start().waitFor());

		// design runs on its own thread because it blocks until the designer ends.
		FutureTask<XFileResult> design = new FutureTask<XFileResult>(() -> XFileManager.design(temp));
		new Thread(design).start();
		// After three seconds the design must not be done, since the program writing to the FIFO
		// cannot finish while nothing reads it.
		Thread.sleep(3000);
		boolean doneWhileOpen = design.isDone();
		String manifest = absolute(temp.getWorkPath() + "/infopath/manifest.xsf");
		// Opening the FIFO read-write supplies a reader, which lets the blocked writers go on; the
		// first line is the cmd wrapper and the second is the program it starts.
		try (RandomAccessFile fifo = new RandomAccessFile(LOG, "rw")) {
			BufferedReader lines = new BufferedReader(new InputStreamReader(new FileInputStream(fifo.getFD()), StandardCharsets.UTF_8));
			assertEquals("cmd /c start /WAIT infopath /design " + manifest, lines.readLine());
			assertEquals("infopath /design " + manifest, lines.readLine());
			assertEquals(STATE.FINISH, design.get().getState());
		}
		// Checked only after the FIFO has been drained, so a failure here does not leave the
		// design thread stuck.
		assertFalse("设计器还开着时就已完成", doneWhileOpen);
		assertTrue(read(model.getPath()).contains("templateId=\"srcform\""));
	}

	/** 按权限改写视图与 manifest，InfoPath 打开表单的 data.xml，按“完成”得 FINISH */
	@Test
	public void fillAppliesPermissionsAndFinishes() throws Exception {
		// name is read-only, amount is invisible, and title is writable.
		XFile xfile = fill("srcform", State.FILL, access("srcform:[name]", AccessFlag.READONLY,
				"srcform:[amount]", AccessFlag.INVISIBLE, "srcform:[title]", AccessFlag.WRITEABLE), PRESS_FINISH);

		Element name = control(xfile, "my:name"), amount = control(xfile, "my:amount");
		assertTrue(locked(name) && !hidden(name));
		// In fill state an invisible field is both locked and hidden.
		assertTrue(locked(amount) && hidden(amount));
		// 重复表 row 的字段全都不可写，manifest 中它的编辑项被去掉
		assertFalse(read(xfile.getTemplate().getWorkPath() + "/infopath/manifest.xsf").contains("row_1"));
		String data = xfile.getData().getWorkPath() + "/data.xml";
		// data.xml must point at the template's manifest by absolute path.
		assertTrue(read(data).contains(absolute(xfile.getTemplate().getWorkPath() + "/infopath/manifest.xsf")));
		// After opening the data, the job runs fill.vbs and then rollback.vbs, each with
		// blank.xsn.
		awaitProgram("infopath " + data + " /cache ClearAll");
		String blank = absolute("xfile_workspace/template/blank.xsn");
		awaitProgram("cscript " + absolute("xfile_workspace/script/fill.vbs") + " " + blank);
		awaitProgram("cscript " + absolute("xfile_workspace/script/rollback.vbs") + " " + blank);
	}

	/** 四个参数的 fill 设默认视图；关闭窗口得 SAVE；其后在同一进程中还能再填写 */
	@Test
	public void fillWithDefaultViewSavesWhenClosed() throws Exception {
		XFile xfile = newForm("srcform");
		String manifest = xfile.getTemplate().getWorkPath() + "/infopath/manifest.xsf";
		// A second view, View 2, is added to the manifest so that it can be chosen as the default.
		Files.write(new File(manifest).toPath(), read(manifest).replace("</xsf:views>",
				"<xsf:view name=\"View 2\"><xsf:mainpane transform=\"view1.xsl\"/></xsf:view></xsf:views>").getBytes(StandardCharsets.UTF_8));

		// With no access control and no form state, closing the window gives SAVE instead of
		// FINISH.
		XFileResult result = asUser(() -> XFileManager.fill(xfile, null, null, "View 2"), CLOSE);

		assertEquals(STATE.SAVE, result.getState());
		// Views are listed in manifest order.
		assertEquals(Arrays.asList("View 1", "View 2"), XFileManager.allViewSName(xfile.getTemplate()));
		assertTrue(read(manifest).contains("default=\"View 2\""));
		// A second fill in the same process shows that the first window left nothing behind that
		// blocks a new one.
		fill("srcform", State.FILL, null, PRESS_FINISH);
	}

	/** XFileFiller 的改写规则：各表单状态与权限 */
	@Test
	public void permissionRulesPerFormState() throws Exception {
		// 填写状态：重复表只在它的字段全都受限时才去掉；可写的字段不变
		XFile xfile = fill("srcform", State.FILL, access("srcform:[name]", AccessFlag.READONLY), PRESS_FINISH);
		assertTrue(locked(control(xfile, "my:name")));
		assertFalse(locked(control(xfile, "my:amount")));
		// amount stays writable, so not every field of row is restricted and row_1 remains in the
		// manifest.
		assertTrue(read(xfile.getTemplate().getWorkPath() + "/infopath/manifest.xsf").contains("row_1"));
		// 表单状态为空：同填写状态
		xfile = fill("srcform", null, access("srcform:[name]", AccessFlag.READONLY), PRESS_FINISH);
		assertTrue(locked(control(xfile, "my:name")));
		assertFalse(locked(control(xfile, "my:amount")));
		// 前缀不是 my 的表单：字段全都只读的重复表同样去掉
		XFileTemp po = SmallForm.importForm("po", "po", "<~rows><~row><~item/></~row></~rows>", "row");
		XFile order = new XFile(po, new XFileData(po));
		// Making item read-only restricts every field of row, so its edit entry must go.
		asUser(() -> XFileManager.fill(order, access("po:[item]", AccessFlag.READONLY), new FormState(State.FILL)), PRESS_FINISH);
		assertFalse(read(po.getWorkPath() + "/infopath/manifest.xsf").contains("row_1"));
		// 查看状态：全部锁定，不可见的也不隐藏；批注、签批状态：全部锁定并隐藏不可见的；非填写状态都去掉重复表的编辑项
		for (State state : new State[] { State.READ, State.NOTE, State.SIGN }) {
			// Only amount is restricted, yet in these states name must be locked as well.
			xfile = fill("srcform", state, access("srcform:[amount]", AccessFlag.INVISIBLE), PRESS_FINISH);
			Element name = control(xfile, "my:name"), amount = control(xfile, "my:amount");
			assertTrue(state.toString(), locked(name) && locked(amount) && !hidden(name));
			// amount is hidden in NOTE and SIGN but not in READ.
			assertEquals(state.toString(), state != State.READ, hidden(amount));
			assertFalse(read(xfile.getTemplate().getWorkPath() + "/infopath/manifest.xsf").contains("row_1"));
		}
	}

	/** 签批表单只有 SIGN 的字段可写；未签名就完成得 NOSIGNERROR */
	@Test
	public void fillSignFormLeavesOnlySignFieldsWriteable() throws Exception {
		XFile xfile = newForm("signform");
		// opinion, inside check_签名域, is the only field granted SIGN.
		XFileResult result = asUser(() -> XFileManager.fillSignForm(xfile, access("signform:[opinion]", AccessFlag.SIGN)), PRESS_FINISH);

		// Finishing without a signature in the block gives NOSIGNERROR.
		assertEquals(STATE.NOSIGNERROR, result.getState());
		assertTrue(locked(control(xfile, "my:title")));
		assertFalse(locked(control(xfile, "my:check_签名域/my:opinion")));
	}

	/** 在 InfoPath 中签名后完成；签名证书的序列号不是登录者的得 ERRSIGNCENTIFICATE，是则 FINISH */
	@Test
	public void signCertificateMustBeTheLoggedInOne() throws Exception {
		File login = File.createTempFile("login", ".properties");
		// The job reads the login's serialNumber from the file named by xfile.login, which logout
		// clears after the test.
		System.setProperty("xfile.login", login.getPath());
		// The first round uses serial 0, which must be rejected, and the second uses the serial
		// the certificate is stated to carry.
		for (String serial : new String[] { "0", "8DAF2A2566F9A593" }) {
			Files.write(login.toPath(), ("serialNumber=" + serial).getBytes(StandardCharsets.UTF_8));
			XFile xfile = newForm("signform");
			// Runs on the user thread while the window is open: it writes a Signature, KeyInfo,
			// X509Data and X509Certificate chain holding CERT into signatures1/signatures2 of
			// data.xml, as signing would.
			Step sign = u -> {
				String file = xfile.getData().getWorkPath() + "/data.xml";
				Document data = Dom4jUtil.readDocument(file);
				Element block = data.getRootElement().element("signatures1").element("signatures2");
				block.addElement("Signature", "http://www.w3.org/2000/09/xmldsig#").addElement("KeyInfo")
						.addElement("X509Data").addElement("X509Certificate").setText(CERT);
				Dom4jUtil.writerXML(data, file);
			};
			// The form state is FILL with no access control; the sign step must run before 完成 is
			// pressed.
			XFileResult result = asUser(() -> XFileManager.fill(xfile, null, new FormState(State.FILL)), sign, PRESS_FINISH);
			assertEquals(serial.equals("0") ? STATE.ERRSIGNCENTIFICATE : STATE.FINISH, result.getState());
		}
		login.delete();
	}

	/** countResultState：签批状态码到结果的对应；开发模式（sign 为 false）不变 */
	@Test
	public void resultStateMapping() throws Exception {
		// countResultState is private static, so it is called through reflection with (code,
		// result, xfile, sign).
		Method count = XFileManager.class.getDeclaredMethod("countResultState", int.class, XFileResult.class, XFile.class, boolean.class);
		count.setAccessible(true);
		XFileResult finish = new XFileResult(null, STATE.FINISH), save = new XFileResult(null, STATE.SAVE);
		// Each row is code, incoming result, expected state; for example -1 with FINISH gives
		// ERRSIGNCENTIFICATE, 1 with SAVE stays SAVE, and 4 with FINISH gives SAVE.
		Object[][] cases = { { -1, finish, STATE.ERRSIGNCENTIFICATE }, { 0, save, STATE.SAVE }, { 1, finish, STATE.NOSIGNERROR },
				{ 1, save, STATE.SAVE }, { 2, finish, STATE.VALIDATEERROR }, { 3, finish, STATE.VALIDATEERROR }, { 4, finish, STATE.SAVE } };
		for (Object[] c : cases)
			assertEquals("state " + c[0], c[2], ((XFileResult) count.invoke(null, c[0], c[1], null, true)).getState());
		// Code 0 with FINISH returns the very same result object.
		assertSame(finish, count.invoke(null, 0, finish, null, true));
		// With sign false even code -1 returns the input unchanged.
		assertSame(finish, count.invoke(null, -1, finish, null, false));
	}

	/** 不用 InfoPath 查看时打开查看窗口（没有“完成”），其附件按钮用 Word 打开第一个附件 */
	@Test
	public void viewInWindowOpensAttachmentInWord() throws Exception {
		XFile xfile = newForm("srcform");
		// One attachment is added so that the 查看附件 button has a file to open.
		xfile.getData().addAttach("说明.doc", new ByteArrayInputStream(new byte[] { 1 }));
		String attach = xfile.getData().getAttachs()[0].getAbsolutePath();

		asUser(() -> {
			XFileManager.view(xfile, false);
			return null;
		}, u -> {
			u.press("查看附件");
			awaitProgram("winword " + attach);
			// The view window has no 完成 button.
			assertNull(u.button("完成"));
		}, CLOSE);

		// The window view still logs the infopath command for data.xml.
		awaitProgram("infopath " + xfile.getData().getWorkPath() + "/data.xml /cache ClearAll");
		assertTrue(locked(control(xfile, "my:name")));
	}

	/** 用 InfoPath 查看，经 cmd 启动 InfoPath 并等它结束 */
	@Test
	public void viewWithInfoPath() throws Exception {
		XFile xfile = newForm("srcform");
		// The InfoPath view returns only after the started command ends, so LOG is read at once
		// without waiting.
		XFileManager.view(xfile, true);
		String data = xfile.getData().getWorkPath() + "/data.xml";
		assertTrue(Files.readAllLines(LOG.toPath()).containsAll(Arrays.asList(
				"cmd /c start /WAIT infopath " + data + " /cache ClearAll", "infopath " + data + " /cache ClearAll")));
	}

	/** 数据中的 href 在处理指令末尾或缺闭合引号时，也换成模板的 manifest.xsf */
	@Test(timeout = 30000)
	public void viewWithInfoPathReplacesIrregularHref() throws Exception {
		// The first href has its closing quote directly before ?>, and the second has no closing
		// quote at all.
		for (String href : new String[] { "href=\"manifest.xsf\"", "href=\"manifest.xsf" }) {
			XFile xfile = newForm("srcform");
			String data = xfile.getData().getWorkPath() + "/data.xml";
			// Replaces the regular ending href="manifest.xsf" ?> in the data with the irregular
			// variant.
			Files.write(new File(data).toPath(), read(data).replace("href=\"manifest.xsf\" ?>", href + "?>").getBytes(StandardCharsets.UTF_8));
			XFileManager.view(xfile, true);
			// Index 1 is the text after the first ?> (the XML declaration), which begins with the
			// form's processing instruction.
			String pi = read(data).split("\\?>")[1];
			assertTrue(pi, pi.contains("href=\"" + absolute(xfile.getTemplate().getWorkPath() + "/infopath/manifest.xsf") + "\""));
			// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
			// exactly one href=.
			assertEquals(pi, 1, pi.split("href=", -1).length - 1);
		}
	}

	/** viewAppend 用 Word 打开第一个附件 */
	@Test
	public void viewAppendOpensFirstAttachmentInWord() throws Exception {
		XFile xfile = newForm("srcform");
		xfile.getData().addAttach("a.doc", new ByteArrayInputStream(new byte[] { 1 }));
		XFileManager.viewAppend(xfile);
		// The attachment is expected under attach/ in the data folder.
		awaitProgram("winword " + absolute(xfile.getData().getWorkPath() + "/attach/a.doc"));
	}

	/** 填写窗口的“查看工作须知”显示数据目录中的编号、名称和内容 */
	@Test
	public void workNoticesDialogShowsNoticeFromDataFolder() throws Exception {
		XFile xfile = newForm("srcform");
		// The activity name selects the notice files worknotice_审核 and worknoticecontent_审核 in the
		// data folder.
		xfile.getData().setActivityName("审核");
		String dir = xfile.getData().getWorkPath();
		Files.write(new File(dir, "worknotice_审核").toPath(), "serial=GW-7\nname=采购须知\n".getBytes());
		Files.write(new File(dir, "worknoticecontent_审核").toPath(), "先核对数量。".getBytes());
		// Filled on the user thread and read only after asUser has joined it.
		List<String> shown = new ArrayList<String>();

		// The two-argument fill shows the 查看工作须知 button; the dialog is closed with 确定 before 完成 is
		// pressed.
		XFileResult result = asUser(() -> XFileManager.fill(xfile, null), u -> u.press("查看工作须知"), u -> {
			Shell dialog = u.shell("工作须知");
			// The dialog's Text controls, in breadth-first order, hold the serial, the name and
			// the content.
			shown.addAll(u.ui(() -> controls(dialog).stream().filter(c -> c instanceof Text).map(c -> ((Text) c).getText()).collect(Collectors.toList())));
			u.press("确定");
		}, PRESS_FINISH);

		assertEquals(Arrays.asList("GW-7", "采购须知", "先核对数量。"), shown);
		assertEquals(STATE.FINISH, result.getState());
	}
}
