/*
 * Opens an empty application-modal SWT shell on a new Display and blocks until that shell is
 * closed.
 */
package com.weltenia;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ShowNativeWindowDialog extends Dialog {
	public ShowNativeWindowDialog(Shell parent, int style) {
		super(parent, style);
	}
	
	public Object open() {
		System.out.println("hhhhhhhhhhhhhhh");
		Display display = new Display();
		Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		
		System.out.println("hhhhhhhhhhhhhhh");
		shell.open();
		
		System.out.println("hhhhhhhhhhhhhhh");
		// Dispatches pending events and sleeps when none remain. open returns a new Object only
		// after the shell is disposed, and it never uses the parent shell given to the
		// constructor.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		
		return new Object();
	}
	public static void main(String [] args) {
		ShowNativeWindowDialog dialog = new ShowNativeWindowDialog(new Shell(), SWT.NONE);
		dialog.open();
		System.out.println("llllllllll");
	}
}
