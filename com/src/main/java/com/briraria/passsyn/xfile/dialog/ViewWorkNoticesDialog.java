/*
 * Read-only dialog showing a work notice's serial number, name and content. The values are stored
 * by setInput before the dialog opens. createDialogArea builds the widgets and then calls initData
 * to copy them in.
 */
package com.briraria.passsyn.xfile.dialog;

import com.briraria.common.ui.dialog.CommDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 查看工作须知详细内容的窗口类
 *
 */
public class ViewWorkNoticesDialog extends CommDialog {
	private Text contentText;
	private Text nameText;
	private Text serialText;
	private String serial;
	private String name;
	private String content;
	public ViewWorkNoticesDialog(Shell parentShell) {
		super(parentShell);
	}
	/**
	 * Uses a three-column grid. The serial row ends with an empty label so that the name row's
	 * button lands in the third column. The 内容 label and the content box each span all three
	 * columns, and only the content box grows vertically.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		composite.setLayout(gridLayout);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("文件编号:");
		
		serialText = new Text(composite, SWT.BORDER);
		serialText.setEditable(false);
		serialText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(composite, SWT.NONE);
		
		Label label_1 = new Label(composite, SWT.NONE);
		label_1.setText("文件名称:");
		
		nameText = new Text(composite, SWT.BORDER);
		nameText.setEditable(false);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Button button = new Button(composite, SWT.NONE);
		button.setText("查看");
		
		Label label_2 = new Label(composite, SWT.NONE);
		label_2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		label_2.setText("内容:");
		
		contentText = new Text(composite, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		contentText.setEditable(false);
		GridData gd_text_2 = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		contentText.setLayoutData(gd_text_2);
		initData();

		return composite;
	}
	
	/**
	 * 初始化数据
	 */
	public void initData() {
		// Needs the widgets from createDialogArea and the values from setInput. SWT's Text.setText
		// rejects null, so all three values must be set.
		serialText.setText(serial);
		nameText.setText(name);
		contentText.setText(content);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("工作须知");
		newShell.setSize(600, 500);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created, so the dialog has no Cancel button.
		createButton(parent, IDialogConstants.OK_ID, "确定", true);
	}

	/**
	 * 储存所需要显示的数据
	 * @param serial 文件编号
	 * @param name 文件名称
	 * @param content 内容
	 */
	public void setInput(String serial, String name, String content) {
		// Only stores the values. They reach the widgets when createDialogArea runs, or when
		// initData is called again.
		this.serial = serial;
		this.name = name;
		this.content = content;
	}
}
