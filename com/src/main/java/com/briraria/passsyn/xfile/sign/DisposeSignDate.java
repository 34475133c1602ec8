/*
 * Compares, for each signature block of a form document, the certificate found before and after an
 * edit. Callers first set signBlockMap (signature name to block XPath), then build the begin and
 * end maps from the two documents. getChangedSignBlocks and getSignedBlocks read those maps, and
 * countFillSignState turns the changes, the signer and the logged-in key's serial number into a
 * FillSignConstant code. Missing certificates are stored as the string "null", so comparisons rely
 * on string equality.
 */
package com.briraria.passsyn.xfile.sign;

import com.briraria.common.ui.util.LoginManager;
import com.briraria.security.util.CertificateUtils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public class DisposeSignDate {
	/**
	 * Signature name to XPath of its block; it must be set before either certificate map is built,
	 * because AccountSignCertificateMap iterates it directly.
	 */
	private Map<String, String> signBlockMap = null; 
	/**
	 * Signature name to certificate text from the first and the second document. A missing
	 * certificate is the string "null", not Java null.
	 */
	private Map<String, String> beginSignCertificateMap = null ;
	private Map<String, String> endSignCertificateMap = null ;
	
	public Map<String, String> getSignBlockMap() {
		return signBlockMap;
	}

	public void setSignBlockMap(Map<String, String> signBlockMap) {
		this.signBlockMap = signBlockMap;
	}
	
	public Map<String, String> getBeginSignCertificateMap() {
		return beginSignCertificateMap;
	}	
	
	public Map<String, String> getEndSignCertificateMap() {
		return endSignCertificateMap;
	}

	public void setBeginSignCertificateMap(Document doc) { 
		beginSignCertificateMap = AccountSignCertificateMap(doc);
	}
	
	public void setEndSignCertificateMap(Document doc) { 
		endSignCertificateMap = AccountSignCertificateMap(doc);
	}


	/**
	 * Resolves every block path from signBlockMap in doc and stores its certificate text under the
	 * same name. Built from the same signBlockMap, the begin and end maps share one key set.
	 */
	public Map<String, String> AccountSignCertificateMap(Document doc) {

		Map<String, String> signCertificateMap = new HashMap<String, String>();
		Set<String> signNames = signBlockMap.keySet();
		for (Iterator<String> iterator = signNames.iterator(); iterator.hasNext();) {
			String signName = iterator.next();
			String signpath = signBlockMap.get(signName);
			String certificateInfo = getSignCertificateKeyInfo(doc, signpath); 
			signCertificateMap.put(signName, certificateInfo);
		}
		return signCertificateMap;
	}
	
	/**
	 * Treats the first child of the node at signpath as the signature and walks KeyInfo, X509Data
	 * and X509Certificate to its text. An empty block gives "null", and so does a missing element
	 * along the way, through the catch. If no node matches, ele is null and the exception from
	 * ele.elements() reaches the caller.
	 */
	private String getSignCertificateKeyInfo(Document doc, String signpath){
		 
		
		Element ele = (Element) doc.selectSingleNode(signpath);
		List<Element> signlist = ele.elements();
		if (signlist == null || signlist.size() == 0) {
			return "null";
		}
		
		String certificateInfo = "null" ;
		try{
			Element signele = signlist.get(0);
			Element keyinfoEle = signele.element("KeyInfo");
			Element x509Data = keyinfoEle.element("X509Data");
			Element certificateEle = x509Data.element("X509Certificate");
			certificateInfo = certificateEle.getText();
		}catch (Exception e) {
		}
		 
		return certificateInfo;
	}
	
	/**
	 * Lists the names whose text differs between the maps. For example, begin "null" and end
	 * holding a certificate means the block was signed in between. Keys come from the begin map
	 * only, and an unbuilt map gives an empty list.
	 */
	public List<String> getChangedSignBlocks() {
		List<String> changedBlocks = new ArrayList<String>();
		if (beginSignCertificateMap == null ||endSignCertificateMap == null ) {
			return changedBlocks;
		}
		Set<String> keySet = beginSignCertificateMap.keySet();
		for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
			String signName = iterator.next();
			String begCertificateInfo = beginSignCertificateMap.get(signName);
			String endCertificateInfo = endSignCertificateMap.get(signName);
			if(!begCertificateInfo.equals(endCertificateInfo)){
				changedBlocks.add(signName);
			}
			
		}
		return changedBlocks;
	}
	
	
	/**
	 * Lists the names already signed in the first document. If the begin map was never built, the
	 * exception is printed and an empty list is returned.
	 */
	public List<String> getSignedBlocks() {
		List<String> signList = new ArrayList<String>();
		try{
			Set<String> keySet = beginSignCertificateMap.keySet();
			for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
				String signName = iterator.next();
				String begCertificateInfo = beginSignCertificateMap.get(signName);
				if(!begCertificateInfo.equals("null")){
					signList.add(signName);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	   return signList	;
	}
	
	
	/**
	 * After the certificate check: with no signer, any change gives RESIGN and none gives FINISH.
	 * With a signer and no change, FINISH requires the signer's end certificate, else NO_SIGN.
	 * With exactly one change, the signer's own block gives FINISH or NO_SIGN by its certificate,
	 * and any other block gives RESIGN. More changes give RESIGN. Example: changedSign [a] with
	 * signer b gives FILL_RESIGN.
	 */
	public int countFillSignState(List<String> signedList , List<String> changedSign, String signer) {
		//当有证书发生变化时，需要判断当前用户是否与当前签名证书一致
		try{
			if (!isCurrentUserCertificate(signer)) {
				return FillSignConstant.FILL_WITH_ERROR_CERTIFICATE;
			}
			
			if(signer == null ){
				return (changedSign != null && changedSign.size() != 0) ? FillSignConstant.FILL_RESIGN : FillSignConstant.FILL_SIGN_FINISH ;
			}else{
				String signerCertificate = endSignCertificateMap.get(signer);
				if(changedSign == null || changedSign.size() == 0){
					return (signerCertificate != null && !signerCertificate.equals( "null" ))? FillSignConstant.FILL_SIGN_FINISH : FillSignConstant.FILL_NO_SIGN ;
				}else if(changedSign.size() == 1){
					if(changedSign.contains(signer) && signerCertificate != null && !signerCertificate.equals( "null" )){
						return FillSignConstant.FILL_SIGN_FINISH;
					}else if(changedSign.contains(signer)){  
						return FillSignConstant.FILL_NO_SIGN;
					}else {
						return FillSignConstant.FILL_RESIGN;
					}
				}else if(changedSign.size() > 1){
					return FillSignConstant.FILL_RESIGN;
				}else{
					return FillSignConstant.FILL_SIGN_FINISH;
				}
			}	
			
		}catch (Exception e) {
			e.printStackTrace();
			// Any runtime failure, such as an unbuilt end map, is reported as needing a re-sign.
			return FillSignConstant.FILL_RESIGN  ;
		}
	}	
	
	/**
	 * Counts as a match when there is no field, no login serial number or no end certificate.
	 * Otherwise it strips spaces, decodes the text to an X509Certificate through CertificateUtils
	 * and compares serial numbers. A decoding error gives false, which countFillSignState reports
	 * as FILL_WITH_ERROR_CERTIFICATE.
	 */
	private boolean isCurrentUserCertificate(String signField ){
		try{
			String loginUsbSerialNum = LoginManager.getSerialNumber();
			if(signField == null || loginUsbSerialNum == null ){
				return true ;
			}
			
			String certificateInfo = endSignCertificateMap.get(signField);
			if( certificateInfo == null || certificateInfo.equals( "null" ) ){
				return true;
			}
			certificateInfo = certificateInfo.replaceAll(" ", "") ;
			X509Certificate certificate = CertificateUtils.getCerificateFromData( CertificateUtils.getPicFormatBASE64( certificateInfo ) ) ;
			String serialNum = CertificateUtils.getSerialNumber( certificate ) ;
			return serialNum.equals(loginUsbSerialNum) ;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Only constructs an instance; it reads no document.
	 */
	public static void main(String[] args) {
		new DisposeSignDate() ;
	}

}
