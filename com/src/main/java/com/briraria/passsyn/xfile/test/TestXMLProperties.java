/*
 * Writes two dotted property keys to text.xml in the working directory with Properties.storeToXML,
 * an empty comment and utf8 encoding; failures to open or write the file are only printed.
 */
package com.briraria.passsyn.xfile.test;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class TestXMLProperties {

	public static void main(String[] args) {
		
		Properties prop = new Properties();
		
		prop.put("eee.fff.eee", "sampleuser");
		prop.put("eee.ggg.ee", "eeeee");
		
		try {
			prop.storeToXML(new FileOutputStream("text.xml"), "", "utf8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
