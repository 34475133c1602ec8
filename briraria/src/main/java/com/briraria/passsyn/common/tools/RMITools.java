/*
 * Builds client-side RMI proxies for service interfaces from a configured broker host and naming
 * port, using Spring's RmiProxyFactoryBean.
 */
package com.briraria.passsyn.common.tools;

import org.apache.commons.lang.StringUtils;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

public class RMITools {
	
	private String remoteBrokerHost;
	private String remoteNamingPort;
	
	public String getRemoteBrokerHost() {
		return remoteBrokerHost;
	}

	public void setRemoteBrokerHost(String remoteBrokerHost) {
		this.remoteBrokerHost = remoteBrokerHost;
	}

	public String getRemoteNamingPort() {
		return remoteNamingPort;
	}

	public void setRemoteNamingPort(String remoteNamingPort) {
		this.remoteNamingPort = remoteNamingPort;
	}
	
	public Object getRmiProxyFactoryBean(Class serviceInterface) {

		// A new factory and proxy are made on every call; nothing is cached.
		RmiProxyFactoryBean rmiProxyFactoryBean = new RmiProxyFactoryBean();
		// remoteName 即 RMI 服务名，取接口简单类名首字母小写
		String remoteName = StringUtils.uncapitalize(serviceInterface.getSimpleName());
		// 属性serviceUrl是RMI服务完整的Naming URL
		String serviceUrl = "rmi://" + remoteBrokerHost + ":" + remoteNamingPort + "/" + remoteName;

		rmiProxyFactoryBean.setServiceUrl(serviceUrl);
		rmiProxyFactoryBean.setServiceInterface(serviceInterface);
		// afterPropertiesSet creates the proxy from the URL and interface, so it must run before
		// getObject.
		rmiProxyFactoryBean.afterPropertiesSet();
		return rmiProxyFactoryBean.getObject();
	}

}
