/*
 * Builds and runs a blocking SWT window that embeds the InfoPath editor on the activity's
 * data.xml, with a row of buttons above it. Before building widgets it reads the work-notice
 * content file character by character into content, reads the serial and name from the first two
 * lines of the worknotice file, and takes the first entry of the attach directory as the
 * attachment. Button handlers use these fields later: one shows the notice dialog, one opens the
 * attachment with the Winword.exe command, and Finish disposes the display and changes xfileResult
 * from SAVE to FINISH. startInfoParth only returns after the shell is disposed, so getXFileResult
 * is only meaningful once it has returned.
 */
package com.briraria.passsyn.xfile.model;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RootKey;

import com.briraria.passsyn.xfile.XFile;
import com.briraria.passsyn.xfile.XFileResult;
import com.briraria.passsyn.xfile.dialog.ViewWorkNoticesDialog;
import com.weltenia.NativeControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InfoPathStart {

	private String infoPath_path;

	/**
	 * Null until startInfoParth runs, which sets it to SAVE; it stays SAVE unless Finish is
	 * pressed before the window closes.
	 */
	XFileResult xfileResult = null;

	/**
	 * Stays null when the attach directory is missing or empty, and then no attachment label, text
	 * or button is built.
	 */
	File attachFile = null;

	private String serial;

	private String name;

	private StringBuffer content;

	private Text attachFileText;

	public XFileResult getXFileResult() {
		return xfileResult;
	}

	public void startInfoParth(final XFile xfile, boolean showFinishButton) {
		xfileResult = new XFileResult(xfile, XFileResult.STATE.SAVE);

		// Display the Shell
		final Display display = new Display();
		final Shell shell = new Shell();
		String activityName = xfile.getData().getActivityName();
		shell.setText("FormSuite表格填写器-" + activityName);

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		shell.setLayout(layout);

		// work_notice 编号与名称
		File worknoticeFile = new File(xfile.getData().getWorkPath()
				+ "/worknotice_" + activityName);
		// work_notice 内容

		File worknoticecontentFile = new File(xfile.getData().getWorkPath()
				+ "/worknoticecontent_" + activityName);
		this.content = new StringBuffer();
		// Holds at most two entries, one from each of the first two lines of the worknotice file;
		// only the keys serial and name are read back.
		Map map = new HashMap();
		try {
			if (worknoticecontentFile.exists()) {
				FileReader fr = new FileReader(worknoticecontentFile);
				int c = 0;
				while ((c = fr.read()) != -1) {
					content.append((char) c);
				}
				fr.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (worknoticeFile.exists()) {
				FileReader fr = new FileReader(worknoticeFile);
				BufferedReader br = new BufferedReader(fr);
				String key = null;
				String value = null;

				// Each line is split on '='; for example "serial=A01" stores key "serial" with
				// value "A01", and "a=b=c" keeps only "b". Empty tokens are skipped, so "=x"
				// yields key "x" and no value.
				String temp = br.readLine();
				System.out.println(temp);
				StringTokenizer tokenizer = new StringTokenizer(temp, "=");
				if (tokenizer.hasMoreTokens())
					key = tokenizer.nextToken();
				if (tokenizer.hasMoreTokens())
					value = tokenizer.nextToken();
				map.put(key, value);

				// key and value are not reset between lines, so a second line without '=' keeps
				// the first line's value. If the file has only one line, readLine returns null and
				// the tokenizer throws, which the catch prints while the first pair stays in the
				// map.
				String temp1 = br.readLine();
				System.out.println(temp1);
				StringTokenizer tokenizer1 = new StringTokenizer(temp1, "=");
				if (tokenizer1.hasMoreTokens())
					key = tokenizer1.nextToken();
				if (tokenizer1.hasMoreTokens())
					value = tokenizer1.nextToken();
				map.put(key, value);
				br.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		serial = (String) map.get("serial");
		name = (String) map.get("name");
		// 附件
		File attachDir = new File(xfile.getData().getWorkPath() + "/attach");
		// listFiles gives null for a missing directory; File.listFiles guarantees no order, so
		// with several files the one chosen is not fixed.
		File[] files = attachDir.listFiles();
		if (files != null && files.length > 0)
			attachFile = files[0];
		Composite composite = (new Composite(shell, SWT.NULL));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gridLayout = new GridLayout();
		// Six columns fit the widest button row: notice button, attachment label, text and button,
		// spacer label, Finish. The embedded control then spans all six on its own row.
		gridLayout.numColumns = 6;
		composite.setLayout(gridLayout);

		// 工作须知 Title
		Button queryWorkNotice = new Button(composite, SWT.NULL);
		queryWorkNotice.setText("查看工作须知");
		queryWorkNotice.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ViewWorkNoticesDialog dialog = new ViewWorkNoticesDialog(Display
						.getCurrent().getActiveShell());

				// content is never null because it is created even when the file is missing;
				// serial and name can be null, so they are blanked here.
				if (serial == null) {
					serial = "";
				}
				if (name == null) {
					name = "";
				}
				dialog.setInput(serial, name, content.toString());
				dialog.open();

			}
		});

		// 附件
		if (attachFile != null) {
			Label label = new Label(composite, SWT.NULL);
			GridData data = new GridData(60, 12);
			label.setLayoutData(data);
			label.setAlignment(SWT.RIGHT);
			label.setText("附件：");

			attachFileText = new Text(composite, SWT.BORDER);
			attachFileText.setEditable(false);
			attachFileText.setText(attachFile.getName());
			Button saveButton = new Button(composite, SWT.NULL);
			if (showFinishButton)
				saveButton.setText("填写");
			else
				saveButton.setText("查看附件");
			saveButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {

					// Reads the registry on every click, takes the default value of the Word edit
					// command and strips its quoted %1 placeholder, then appends the quoted
					// attachment path.
					String attachFilePath = attachFile.getAbsolutePath();
					// Word 路径
					RegistryKey r = new RegistryKey(RootKey.HKEY_CLASSES_ROOT,
							"Applications\\Winword.exe\\shell\\edit\\command");
					String word_path = r.getValue("").getStringValue();
					word_path = word_path.replaceAll("\"%1\"", "");

					String param1 = xfile.getData().getWorkPath() + "\"" + attachFilePath + "\"";
					String param2 = "\"" + attachFilePath + "\"";

					String command = word_path + " " + param2;
					try {
						Runtime.getRuntime().exec(command);
					} catch (IOException e1) {
						e1.printStackTrace();
					}

				}
			});

		}

		if (showFinishButton) {
			Label label = new Label(composite, SWT.NULL);
			GridData data = new GridData(40, 12);
			label.setLayoutData(data);

			Button finishButton = new Button(composite, SWT.NULL);
			finishButton.setText("完成");
			finishButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// This runs inside readAndDispatch on the same thread, so FINISH is stored
					// before the event loop sees the disposed shell and startInfoParth returns.
					display.dispose();
					xfileResult = new XFileResult(xfile, XFileResult.STATE.FINISH);

				}
			});
		}

		// The InfoPath command comes from the registry the same way as Word's.
		RegistryKey r = new RegistryKey(RootKey.HKEY_CLASSES_ROOT,
				"Applications\\infopath.exe\\shell\\edit\\command");
		infoPath_path = r.getValue("").getStringValue();
		infoPath_path = infoPath_path.replaceAll("\"%1\"", "");

		String data_file = xfile.getData().getWorkPath() + "/data.xml";
		// 数据文件路径加引号，路径中有空格也是一个参数
		infoPath_path = infoPath_path + " \"" + data_file + "\" /cache ClearAll";
		System.out.println(infoPath_path);
		NativeControl control = new NativeControl(composite, SWT.NULL);
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
		control.setStartParameters(infoPath_path, null);

		// open the Shell
		shell.open();

		// Event loop
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// 关闭窗口时 Display 尚未释放：在此释放，否则下次填写无法再创建 Display
		if (!display.isDisposed())
			display.dispose();

	}

}
