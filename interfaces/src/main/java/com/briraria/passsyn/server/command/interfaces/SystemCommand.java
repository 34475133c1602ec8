/*
 * Declares system queries: server time, a certificate check over string parameters, and per-queue
 * consumer and size counts.
 */
package com.briraria.passsyn.server.command.interfaces;

import java.util.Date;
import java.util.Map;

public interface SystemCommand {
	public Date getServerDate();
	boolean isVaildCertificate(Map<String, String> params);
	
	public long getConsumerCount(String queueName);
	public long getQueueSize(String queueName);

}
