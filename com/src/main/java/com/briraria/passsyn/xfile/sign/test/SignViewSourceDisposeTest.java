/*
 * Prepares two signature field names and attaches a newly built XFileData to the tested object;
 * the method makes no assertions and does not run disposeSignViewSource.
 */
package com.briraria.passsyn.xfile.sign.test;

import com.briraria.passsyn.xfile.XFileData;
import com.briraria.passsyn.xfile.sign.SignViewSourceDispose;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class SignViewSourceDisposeTest extends TestCase {
	
	private SignViewSourceDispose signViewSourceDispose = new SignViewSourceDispose();
	
	public void testDisposeSignViewSource(){
		List<String> signFields = new ArrayList<String>();
		signFields.add("审请人签名");
		signFields.add("申请人签名");
		XFileData xfileData = new XFileData();
		this.signViewSourceDispose.setXfileData(xfileData);
	}
}
