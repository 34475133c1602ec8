/*
 * 替代件（stubs）：代替安全模块的证书工具，用 JDK 的 X.509 实现。
 */
package com.briraria.security.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class CertificateUtils {

	/** 表单中保存的 BASE64 证书文本解码为字节 */
	public static byte[] getPicFormatBASE64(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	public static X509Certificate getCerificateFromData(byte[] data) throws CertificateException {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(data));
	}

	/** 证书序列号，十六进制大写 */
	public static String getSerialNumber(X509Certificate certificate) {
		return certificate.getSerialNumber().toString(16).toUpperCase();
	}
}
