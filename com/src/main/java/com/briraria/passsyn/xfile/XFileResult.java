/*
 * Pairs a returned object, either a template or a form file, with a STATE outcome; callers read
 * getState and cast getResult themselves.
 */
package com.briraria.passsyn.xfile;

/**
 * 此类对表单添加数据的类，包括了操作结果返回：正常完成，用户撤消，数据保存
 * 
 */

public class XFileResult {

	public enum STATE{
		FINISH,SAVE,CANCEL,VALIDATEERROR,NOSIGNERROR,ERRSIGNCENTIFICATE,
	};
	private STATE state;
	private Object result;
	public XFileResult(Object result,STATE state){
		this.result=result;
		this.state=state;
	}
	public STATE getState() {
		return state;
	}
	public Object getResult() {
		return result;
	}
}
