/*
 * Loads a dom4j Document through Util_lbq, either from the file name returnEnter gives or from a
 * given file name.
 */
package com.briraria.passsyn.xfile.transform3;

import org.dom4j.Document;

public class DATA {
	
	public static Document Data(){
		String filename = Util_lbq.returnEnter();
		return Util_lbq.readDocument(filename);
	}
	
	public static Document Data(String filename){
		return Util_lbq.readDocument(filename);
	}
	public static void main(String[] args) {
	}

}
