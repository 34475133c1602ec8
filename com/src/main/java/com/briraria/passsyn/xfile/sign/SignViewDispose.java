/*
 * Makes image elements bound to signature fields read-only and hidden in an XSL view document
 * until they are signed, editing the document in place. diposeSignShow visits every img element
 * and matches its binding against "my:" + key + postfix for each key of signshowMap. On a match it
 * calls readOnlySignShow and then hideSignShow. hideSignShow wraps the img content in an xsl:if,
 * or reuses one already there, and finds or adds an xsl:attribute named style. Inside that
 * attribute an xsl:choose emits "DISPLAY: none" while the mapped signature still reports IsSigned
 * as false. Callers read the result back through getViewDoc.
 */
package com.briraria.passsyn.xfile.sign;

import com.briraria.passsyn.xfile.Dom4jUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class SignViewDispose {
	
	private Document viewDoc;
	
	/**
	 * Keys are signature block names matched against img bindings; each value is inserted verbatim
	 * as the first argument of GetNamedNodeProperty in the hiding condition.
	 */
	private Map<String,String> signshowMap;
	
	/**
	 * Appended to a map key to form the expected binding, so key "A" with this default must appear
	 * as binding "my:A_签章".
	 */
	private String postfix = "_签章";
	
	/**
	 * Used as the style text only when the img has no style attribute of its own.
	 */
	private String signSize = "WIDTH: 160px; HEIGHT: 100px;"; 
	
	public Document getViewDoc() {
		return viewDoc;
	}
	
	public Map<String, String> getSignshowMap() {
		return signshowMap;
	}
	
	public String getPostfix() {
		return postfix;
	}
	
	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}
	
	public void setSignSize(String signSize) {
		this.signSize = signSize;
	}
	
	public SignViewDispose(Document viewDoc, Map<String, String> signshowMap) {
		super();
		this.viewDoc = viewDoc;
		this.signshowMap = signshowMap;
	}

	@SuppressWarnings("unchecked")
	public void diposeSignShow() {
		try {
			// A null or empty map leaves the document untouched.
			if (signshowMap != null && signshowMap.size()!=0) {
				List<Element> signShowEles = this.viewDoc.selectNodes("//img");
				for (Element signShowEle : signShowEles) {
					String bindName = signShowEle.attributeValue("binding");
					if (bindName == null) {
						continue;
					}
					// Keys are distinct and the postfix is fixed, so at most one key can match a
					// given img binding.
					for (Iterator<String> iterator = signshowMap.keySet().iterator(); iterator.hasNext();) {
						String signBlock = iterator.next();
						if (bindName.equals("my:"+signBlock+this.getPostfix())) {
							readOnlySignShow(signShowEle);
							hideSignShow(signShowEle,signBlock);							
						}
					}
				}
			}
		} catch (Exception e) {
			// Failures are only printed, so the document may be left partly rewritten.
			e.printStackTrace();
		}
	}
	
	//设置为只读模式
	@SuppressWarnings("unchecked")
	private void readOnlySignShow(Element signShowEle){
		Attribute altAtr = signShowEle.attribute("alt");
		if (altAtr != null) {
			signShowEle.remove(altAtr);
		}
		// Absent disableEditing gets xd:disableEditing="yes"; a value of "no" is removed and
		// replaced by "yes"; any other value is left as it is.
		String editstr = signShowEle.attributeValue("disableEditing");
		if(editstr == null){
			signShowEle.addAttribute("xd:disableEditing", "yes");
		}else if(editstr.equals("no")){
			signShowEle.remove(signShowEle.attribute("disableEditing"));
			signShowEle.addAttribute("xd:disableEditing", "yes");
		}
	}
	
	//设置隐藏
	@SuppressWarnings("unchecked")
	private void hideSignShow(Element signShowEle, String signBlock){
		Element choose;
		Element ifEle = signShowEle.element("if");
		Attribute styleAttri = signShowEle.attribute("style");
		// An existing style keeps its text with ";" appended, e.g. "COLOR: red" becomes "COLOR:
		// red;", and the attribute is dropped because its text now lives in the xsl:attribute.
		String styleStr = signShowEle.attributeValue("style");
		if (styleAttri == null) {
			styleStr = signSize;
		}else {
			styleStr = styleStr+";";
			signShowEle.remove(styleAttri);			
		}
		String sign = signshowMap.get(signBlock);
		if (ifEle != null) {   //判断是否有if语句，有则不需要转换格式，直接修改
			List<Element> attriList = ifEle.elements("attribute");
			Element styleEle = getStyleEle(attriList);
			if (styleEle == null) {
				styleEle = addStyleEle(ifEle, styleStr);
				choose = styleEle.addElement("xsl:choose");
			}else {
				String stylecontext = styleEle.getText();
				int lastIndex = stylecontext.length();
				// True when the text ends in ':' or is empty, e.g. "DISPLAY:" has length 8 and its
				// last ':' at index 7, so it becomes "DISPLAY:;".
				if (lastIndex==stylecontext.lastIndexOf(':')+1) {
					styleEle.setText(stylecontext+";");
				}
				choose = styleEle.element("choose");
				// 已有样式但还没有 choose 时新加一个
				if (choose == null) {
					choose = styleEle.addElement("xsl:choose");
				}
			}
			// Removes earlier conditions that test the signatures path, so running this again does
			// not stack duplicate when branches.
			List<Element> whenEles = choose.elements("when");
			for (Element whenEle : whenEles) {
				String test = whenEle.attributeValue("test");
				if (test.contains("xdXDocument:GetNamedNodeProperty(/my:myFields/my:signatures")) {
					choose.remove(whenEle);
				}
			}
			this.addCondition(choose, sign); 
		}else {
			// The content is copied out first because clearContent empties the live list that
			// content() returns.
			List content = new ArrayList();
			content.addAll(signShowEle.content());
			signShowEle.clearContent();
			ifEle = signShowEle.addElement("xsl:if");
			ifEle.addAttribute("test", "function-available('xdXDocument:GetDOM')");
			ifEle.content().addAll(content);
			List<Element> attriList = ifEle.elements("attribute");
			Element styleEle = getStyleEle(attriList);
			if (styleEle == null) {
				styleEle = addStyleEle(ifEle, styleStr);					
			}
			// In this branch a new choose is always added, even when a style attribute already
			// existed.
			choose = styleEle.addElement("xsl:choose");
			
			this.addCondition(choose, sign);
		}
	}

	@SuppressWarnings("unchecked")
	private Element addStyleEle(Element ifEle, String context) {
		Element styleEle = ifEle.addElement("xsl:attribute");
		styleEle.addAttribute("name", "style");
		styleEle.addText(context);
		return styleEle;
	}

	@SuppressWarnings("unchecked")
	private Element getStyleEle(List<Element> attriList) {
		if (attriList == null) {
			return null;
		}
		for (int i = 0; i < attriList.size(); i++) {
			Element attriEle = attriList.get(i);
			String attriName = attriEle.attributeValue("name");
			if (attriName.equals("style")) {
				return attriEle;
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private void addCondition(Element choose, String sign) {
		Element signwhenEle = choose.addElement("xsl:when");
		// For sign "X" the test reads GetNamedNodeProperty(X, "IsSigned", "false") = "false", so
		// the element stays hidden until the property turns to anything but "false".
		signwhenEle.addAttribute("test", "xdXDocument:GetNamedNodeProperty("+sign+", \"IsSigned\", \"false\") = \"false\"");
		signwhenEle.addText("DISPLAY: none");
	}
	
	public static void main(String[] args) {
		// Only loads one view from a fixed local path and discards it; nothing is rewritten.
		String str = "C:/Documents and Settings/sampleuser/桌面/新建文件夹/未签名_3/view1.xsl";
		Dom4jUtil.readDocument(str);
	}
}
