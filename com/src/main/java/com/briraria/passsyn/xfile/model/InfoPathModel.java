package com.briraria.passsyn.xfile.model;

/**
 * InfoPath数据模型
 */
public class InfoPathModel {

	/**
	 * infoPath记录ID
	 */
	private String id;
	

}
