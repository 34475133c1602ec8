/*
 * Shared constant holding the JMX service URL used to reach the broker remotely.
 */
package com.briraria.passsyn.common.message.queuesbrowse;

public class RemoteConnectConstants {
	//Activemq的远程连接
	public final static String url = "service:jmx:rmi:///jndi/rmi://localhost:1099/jmxrmi";
}
