/*
 * A Rule binding a target field to an expression; validate always reports true.
 */
package com.briraria.passsyn.xfile;

public class FieldRelation implements Rule {


	private String targetField;
	private String express;
	
	public FieldRelation(String targetField,String express){
		this.targetField = targetField;
		this.express = express;
	}

	@Override
	public String getExpress() {
	
		return express;
	}

	@Override
	public String getTarget() {
		return targetField;
	}

	@Override
	public boolean validate() {
		return true;
	}
	

}
