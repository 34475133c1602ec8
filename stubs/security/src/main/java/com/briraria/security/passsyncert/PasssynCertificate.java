/*
 * 替代件（stubs）：代替安全模块的节点证书 PasssynCertificate。
 * 只含节点调用的属性，值由 /META-INF/spring/security-manager.xml 设定。
 */
package com.briraria.security.passsyncert;

import java.util.Date;

public class PasssynCertificate {
	private String passsynNumber;
	private String passsynName;
	private String key;
	private String publishCompany;
	private String holder;
	private Date certificateNotBeforeDate;
	private Date certificateNotAfterDate;

	public String getPasssynNumber() {
		return passsynNumber;
	}

	public void setPasssynNumber(String passsynNumber) {
		this.passsynNumber = passsynNumber;
	}

	public String getPasssynName() {
		return passsynName;
	}

	public void setPasssynName(String passsynName) {
		this.passsynName = passsynName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getPublishCompany() {
		return publishCompany;
	}

	public void setPublishCompany(String publishCompany) {
		this.publishCompany = publishCompany;
	}

	public String getHolder() {
		return holder;
	}

	public void setHolder(String holder) {
		this.holder = holder;
	}

	public Date getCertificateNotBeforeDate() {
		return certificateNotBeforeDate;
	}

	public void setCertificateNotBeforeDate(Date certificateNotBeforeDate) {
		this.certificateNotBeforeDate = certificateNotBeforeDate;
	}

	public Date getCertificateNotAfterDate() {
		return certificateNotAfterDate;
	}

	public void setCertificateNotAfterDate(Date certificateNotAfterDate) {
		this.certificateNotAfterDate = certificateNotAfterDate;
	}
}
