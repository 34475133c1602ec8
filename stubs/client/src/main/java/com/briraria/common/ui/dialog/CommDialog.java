/*
 * 替代件（stubs）：代替客户端的公共对话框基类 CommDialog，即一个 JFace 对话框。
 */
package com.briraria.common.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class CommDialog extends Dialog {

	public CommDialog(Shell parentShell) {
		super(parentShell);
	}
}
