/*
 * Checks at startup whether the locally held certificate is accepted by the central server, and
 * ends the process with status -1 if it is not. The certificate's fields are packed into a string
 * map and sent through SystemCommandTools; the check is skipped when the connect-center setting is
 * exactly "false".
 */
package com.briraria.xflow.message.internal;

import com.briraria.passsyn.common.util.SystemCommandTools;
import com.briraria.security.passsyncert.PasssynCertificate;
import com.briraria.xflow.message.node.MessageProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VaildCertificate {
	
	private Log log = LogFactory.getLog(getClass());
	private PasssynCertificate passsynCertificate;
	private SystemCommandTools systemCommandTools;
	/**
	 * Read once when the object is constructed; later changes to the setting are not seen.
	 */
	private String isConnectCenter = MessageProperties.getIsConnectCenter();
	
	public void setPasssynCertificate(PasssynCertificate passsynCertificate) {
		this.passsynCertificate = passsynCertificate;
	}

	public PasssynCertificate getPasssynCertificate() {
		return passsynCertificate;
	}
	
	public void setSystemCommandTools(SystemCommandTools systemCommandTools) {
		this.systemCommandTools = systemCommandTools;
	}

	public SystemCommandTools getSystemCommandTools() {
		return systemCommandTools;
	}
	
	public void isRightStart(){
		
		//如果参数配置为非连接中心，则不进行证书验证
		if(isConnectCenter != null && isConnectCenter.equals("false")){
			return;
		}
		
		try {
			String key = passsynCertificate.getKey();
			String publishCompany = passsynCertificate.getPublishCompany();
			String holder = passsynCertificate.getHolder();
			Date beginTime = passsynCertificate.getCertificateNotBeforeDate();
			Date endTime = passsynCertificate.getCertificateNotAfterDate();
			Map<String,String> certificateMap = new HashMap<String,String>();
			// A null validity date throws here and takes the exit path in the catch block.
			long beginTimelong = beginTime.getTime();
			long endTimelong = endTime.getTime();
			certificateMap.put("key", key);
			certificateMap.put("publishCompany", publishCompany);
			System.out.println(publishCompany);
			certificateMap.put("holder", holder);
			System.out.println(holder);
			// Dates travel as epoch milliseconds in decimal, e.g. one second after the epoch
			// becomes "1000".
			certificateMap.put("beginTime", beginTimelong+"");
			certificateMap.put("endTime", endTimelong+"");

			// isValidCertificate also returns false when the remote call fails, so an unreachable
			// server ends the process just like a rejected certificate.
			if(!systemCommandTools.isValidCertificate(certificateMap)){
				log.info("网络不通或无效的证书,退出");
				System.exit(-1);
			}
			log.info("证书可用");
		} catch (Exception e) {
			log.info("发生错误，网络不通或无效的证书,退出",e);
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
