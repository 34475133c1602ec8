/*
 * An SWT composite that passes its own native handle, an application path and a window name to
 * ReparentUtil.startAndReparent. The empty checkSubclass lets SWT accept this subclass.
 */
package com.weltenia;

import org.eclipse.swt.widgets.Composite;

/**
 * 在SWT控件中启动外部程序，并把它的窗口嵌入本控件
 */
public class NativeControl extends Composite {

	public NativeControl(Composite parent, int style) {
		super(parent, style);
	}

	public void setStartParameters(String appPath, String windowName) {
		ReparentUtil.startAndReparent((int) handle, appPath, windowName);
	}

	protected void checkSubclass() {
	}
}
