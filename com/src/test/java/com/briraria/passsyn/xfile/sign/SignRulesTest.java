/*
 * Builds small dom4j documents in the urn:form:s namespace and checks two signing rules: the
 * fill-sign state computed from signature blocks before and after filling, and the choice of the
 * next signature block to fill.
 */
package com.briraria.passsyn.xfile.sign;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/** 填写签名表单的规则：DisposeSignDate.countFillSignState 和 SignFillDispose.getFillSignBlock */
public class SignRulesTest {
	private static final String NS = "xmlns:my='urn:form:s'";
	/**
	 * A Signature element in the XML-DSig namespace whose KeyInfo holds an X509Certificate; this
	 * is the content that makes block A differ between the two documents.
	 */
	private static final String SIGNATURE = "<Signature xmlns='http://www.w3.org/2000/09/xmldsig#'><KeyInfo><X509Data>"
			+ "<X509Certificate>MIIB</X509Certificate></X509Data></KeyInfo></Signature>";
	private static final List<String> NONE = Collections.emptyList();

	/** 签名块 A、B；填写后 A 有证书 */
	private static DisposeSignDate signedA() throws Exception {
		Map<String, String> blocks = new HashMap<String, String>();
		// Each block name maps to the XPath of its signature element.
		blocks.put("A", "/my:f/my:signatures1/my:signatures2");
		blocks.put("B", "/my:f/my:signatures1/my:signatures3");
		DisposeSignDate date = new DisposeSignDate();
		date.setSignBlockMap(blocks);
		// Both signature elements start empty; in the end document only A holds SIGNATURE, so A is
		// the only changed block.
		date.setBeginSignCertificateMap(DocumentHelper.parseText("<my:f " + NS + "><my:signatures1><my:signatures2/><my:signatures3/></my:signatures1></my:f>"));
		date.setEndSignCertificateMap(DocumentHelper.parseText("<my:f " + NS + "><my:signatures1><my:signatures2>" + SIGNATURE
				+ "</my:signatures2><my:signatures3/></my:signatures1></my:f>"));
		return date;
	}

	@Test
	public void fillSignStates() throws Exception {
		DisposeSignDate date = signedA();
		assertEquals(asList("A"), date.getChangedSignBlocks());
		assertEquals(NONE, date.getSignedBlocks());
		// With A changed, the outcomes are FINISH for list A and block A, and for two empty lists
		// with block A or null. NO_SIGN comes for block B with list B or empty lists. RESIGN comes
		// for list A with block B or null, and for list A, B with block A.
		assertEquals(FillSignConstant.FILL_SIGN_FINISH, date.countFillSignState(NONE, asList("A"), "A"));
		assertEquals(FillSignConstant.FILL_NO_SIGN, date.countFillSignState(NONE, asList("B"), "B"));
		assertEquals(FillSignConstant.FILL_NO_SIGN, date.countFillSignState(NONE, NONE, "B"));
		assertEquals(FillSignConstant.FILL_SIGN_FINISH, date.countFillSignState(NONE, NONE, "A"));
		assertEquals(FillSignConstant.FILL_RESIGN, date.countFillSignState(NONE, asList("A"), "B"));
		assertEquals(FillSignConstant.FILL_RESIGN, date.countFillSignState(NONE, asList("A", "B"), "A"));
		assertEquals(FillSignConstant.FILL_RESIGN, date.countFillSignState(NONE, asList("A"), null));
		assertEquals(FillSignConstant.FILL_SIGN_FINISH, date.countFillSignState(NONE, NONE, null));
	}

	/** 可填的签名块：第一个含有未受限叶子的块 */
	@Test
	public void fillSignBlockIsTheFirstWithAnOpenField() throws Exception {
		// Block 甲 has two leaves and block 乙 one; the names are plain element names without the
		// my: prefix.
		Document template = DocumentHelper.parseText("<my:f " + NS + "><my:甲_签名域><my:意见甲/><my:日期甲/></my:甲_签名域>"
				+ "<my:乙_签名域><my:意见乙/></my:乙_签名域></my:f>");
		SignFillDispose fill = new SignFillDispose(asList("/my:f/my:甲_签名域", "/my:f/my:乙_签名域"));
		// Only 意见甲 is listed, so 日期甲 is still open and 甲_签名域 is returned.
		assertEquals("甲_签名域", fill.getFillSignBlock(asList("意见甲"), template));
		assertEquals("乙_签名域", fill.getFillSignBlock(asList("意见甲", "日期甲"), template));
		// When every leaf is listed, no block qualifies and the result is null.
		assertNull(fill.getFillSignBlock(asList("意见甲", "日期甲", "意见乙"), template));
	}
}
