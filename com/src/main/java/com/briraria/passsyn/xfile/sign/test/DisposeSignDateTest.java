/*
 * Tests how disposeSignDate finds which signature blocks changed between two saved form instances.
 * setUp reads the manifest, derives the signature block map through extractSignRelationInfo and
 * hands that map to disposeSignDate. Most tests load a before form and an after form, set the
 * begin and end certificate maps and check the list returned by getChangedSignBlocks.
 * testEmptyForm instead checks the certificate values of an unsigned form.
 */
package com.briraria.passsyn.xfile.sign.test;

import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.sign.DisposeSignDate;
import com.briraria.passsyn.xfile.sign.ExtractSignRelationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.dom4j.Document;

public class DisposeSignDateTest extends TestCase {
	
	private ExtractSignRelationInfo extractSignRelationInfo = new ExtractSignRelationInfo();
	
	private DisposeSignDate disposeSignDate = new DisposeSignDate();
	
	private String signSourcePath = "TestResource/signform";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void setUp() throws Exception {
		String manDocPath = signSourcePath + "/manifest.xsf";
		Document manDoc = Dom4jUtil.readDocument(manDocPath);
		this.extractSignRelationInfo.setManDoc(manDoc);
		// The block map must be in place before any certificate map is built; JUnit runs setUp
		// before every test method.
		this.disposeSignDate.setSignBlockMap(this.extractSignRelationInfo.AccountSignBlockMap());
		System.out.println();
	}
	
	public void testEmptyForm(){
		String signFormPath1 = signSourcePath + "/没有签名.xml";
		Document doc = Dom4jUtil.readDocument(signFormPath1);
		Map<String,String> map1 = disposeSignDate.AccountSignCertificateMap(doc);
		Collection<String> collect = map1.values();
		List<String> list = new ArrayList<String>();
		list.addAll(collect);
		boolean flag = true ;
		for (int i = 0; i < list.size(); i++) {
			String str = list.get(i);
			// Compares with the text "null", so an unsigned block is expected to map to that
			// string rather than to a null reference.
			if(!(str.equals("null"))){
				flag = false;
				break;
			}
		}
		// An empty map also passes, since flag starts true and the loop never runs.
		assertEquals(true,flag);
	}
	
	//用户1签了第一个区域，和空白表单作比较
	public void testUserOneSignFirstBlock(){
		String signFormPath1 = signSourcePath + "/没有签名.xml";
		Document doc = Dom4jUtil.readDocument(signFormPath1);
		String signFormPath2 = signSourcePath + "/用户1签名1区域.xml";
		Document doc2 = Dom4jUtil.readDocument(signFormPath2);
		disposeSignDate.setBeginSignCertificateMap(doc);
		disposeSignDate.setEndSignCertificateMap(doc2);
		List<String> list = disposeSignDate.getChangedSignBlocks();
		// Only the index 0 entry is checked, so the list may hold more entries and still pass.
		assertEquals("申请人签名",list.get(0));
	}
	
	public void testUserSecondSignSecondBlock(){
		String signFormPath1 = signSourcePath + "/用户1签名1区域.xml";
		Document doc = Dom4jUtil.readDocument(signFormPath1);
		String signFormPath2 = signSourcePath + "/用户1签名1区域用户2签名2区域.xml";
		Document doc2 = Dom4jUtil.readDocument(signFormPath2);
		disposeSignDate.setBeginSignCertificateMap(doc);
		disposeSignDate.setEndSignCertificateMap(doc2);
		List<String> list = disposeSignDate.getChangedSignBlocks();
		// Block one was already signed in the before form, so only the newly signed second block
		// may be reported.
		assertEquals(1,list.size());
		assertEquals("审批人签名",list.get(0));
	}
	
	public void testUserSecondSignAllBlock(){
		String signFormPath1 = signSourcePath + "/用户1签名1区域用户2签名2区域.xml";
		Document doc = Dom4jUtil.readDocument(signFormPath1);
		String signFormPath2 = signSourcePath + "/用户2签名1,2区域.xml";
		Document doc2 = Dom4jUtil.readDocument(signFormPath2);
		disposeSignDate.setBeginSignCertificateMap(doc);
		disposeSignDate.setEndSignCertificateMap(doc2);
		List<String> list = disposeSignDate.getChangedSignBlocks();
		// The before form already had block two signed; the after form changes only block one, so
		// exactly that block is expected.
		assertEquals(1,list.size());
		assertEquals("申请人签名",list.get(0));
	}
}
