/*
 * Holds one expression string, with only a getter and setter.
 */
package com.briraria.passsyn.xfile;

/**
 * 转换时的动态条件表达式
 */
public class Condition {
	private String expression;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
