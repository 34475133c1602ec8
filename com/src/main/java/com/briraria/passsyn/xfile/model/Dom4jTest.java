package com.briraria.passsyn.xfile.model;

import java.io.FileOutputStream;

import org.dom4j.io.XMLWriter;

/**
 * 描述：本类负责测试dom4j里面的类与方法
 */
public class Dom4jTest {

	/**
	 * 此方法测试org.dom4j.io.XMLWriter类的建构<br>
	 * 本类提供了public XMLWriter(OutputStream out,OutputFormat format);<br>
	 * 本类有两个构造函数，允许直接写入一个OutputStream 文件或使用带格式的输出流。<br> 
	 * 当不带参数时，XMLWriter 将试图写入System 标准输出流。<br>
	 * 
	 * @throws Exception
	 */
	static public void createWriter() throws Exception{
		FileOutputStream out = new FileOutputStream("");
		XMLWriter writer = new XMLWriter(out);
		
		
	}
	public static void main(String [] args){
		
	}

}
