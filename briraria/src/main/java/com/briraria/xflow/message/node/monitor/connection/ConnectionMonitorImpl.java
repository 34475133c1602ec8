/*
 * Starts a background MQConnectionLister thread that keeps probing the center broker, built from
 * the certificate's number and the four timing settings in MessageProperties. getConnectionStatus
 * only reads the shared ConnectionStatus.currentStatus that the thread writes. When start returns
 * early because isConnectCenter is "false", that status stays 2, meaning not yet checked.
 */
package com.briraria.xflow.message.node.monitor.connection;

import com.briraria.security.passsyncert.PasssynCertificate;
import com.briraria.xflow.message.node.MessageProperties;
import com.briraria.xflow.message.node.interfaces.ConnectionMonitor;

public class ConnectionMonitorImpl implements ConnectionMonitor {

	private static MQConnectionLister mqlister = null;
	private static String queueName;

	/** 中心通讯证明 */
	private PasssynCertificate passsynCertificate;

	public PasssynCertificate getPasssynCertificate() {
		return passsynCertificate;
	}

	public void setPasssynCertificate(PasssynCertificate passsynCertificate) {
		this.passsynCertificate = passsynCertificate;
	}

	private String isConnectCenter=MessageProperties.getIsConnectCenter();
	public void start() {
		if(isConnectCenter!=null && isConnectCenter.equals("false")){
			return ;
		}
		queueName = passsynCertificate.getPasssynNumber();
		mqlister = new MQConnectionLister(queueName,
				MessageProperties.getConlimitTime(), MessageProperties
						.getConcheckTime(), MessageProperties
						.getSendsleepTime(), MessageProperties
						.getSendagainConTime());
		mqlister.start();
	}

	@Override
	public int getConnectionStatus() {
		return ConnectionStatus.currentStatus;
	}
}
