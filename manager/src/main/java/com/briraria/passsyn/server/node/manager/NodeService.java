/*
 * Declares node operations that generate an exchange id and return two server dates.
 */
package com.briraria.passsyn.server.node.manager;

import java.util.Date;

public interface NodeService {
	public String generateExchangeId(boolean isLocal);

	public Date getServerDate();
	
	public Date getCenterServerDate();
	

}
