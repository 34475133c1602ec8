/*
 * Reads queue statistics from an ActiveMQ broker over JMX through RemoteJMXBrokerFacade. The
 * constructor gives the facade a configuration holding a JMX URL plus the user and password from
 * UserProperties. init then fetches the queue views once, and getQueueView searches that stored
 * collection by name. destory shuts the facade down.
 */
package com.briraria.passsyn.common.message.queuesbrowse;

import java.util.Collection;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.broker.jmx.QueueViewMBean;
import org.apache.activemq.web.RemoteJMXBrokerFacade;
import org.apache.activemq.web.config.AbstractConfiguration;

/**
 * Activemq的客户端 利用 MBean的原理提取队列信息和一些消息明细
 */

public class ActivemqClient {
	

	private final static String url = RemoteConnectConstants.url;
	/**
	 * Read when this class initializes, which first triggers UserProperties' static loading of the
	 * credentials file.
	 */
	private final static String user = UserProperties.getUser();
	private final static String password = UserProperties.getPassword();

	// 所有队列的信息
	private Collection<Object> queues;
	@SuppressWarnings("unused")
	private MBeanServerConnection mbServerConn;
	@SuppressWarnings("unused")
	private JMXConnector jmxc;
	private RemoteJMXBrokerFacade remoteJMXBrokerFacade = new RemoteJMXBrokerFacade();

	public ActivemqClient() {
		super();

		// 新版 RemoteJMXBrokerFacade 由 WebConsoleConfiguration 给出 JMX 地址、用户和密码
		this.remoteJMXBrokerFacade.setConfiguration(new AbstractConfiguration() {
			// Returns a fixed JMX RMI service URL; the other two getters return the credentials
			// loaded into the static fields.
			public Collection<JMXServiceURL> getJmxUrls() {
				return makeJmxUrls("service:jmx:rmi:///jndi/rmi://localhost:1099/jmxrmi");
			}
			public String getJmxUser() {
				return user;
			}
			public String getJmxPassword() {
				return password;
			}
		});
	}


	/**
	 * 初始化连接
	 */
	@SuppressWarnings("deprecation")
	public void init() {
		try {
			// getQueueView searches only the collection stored here, so init must run before any
			// lookup.
			this.queues = (Collection) remoteJMXBrokerFacade.getQueues();
		} catch (Exception e) {
			e.printStackTrace();
			// 取不到队列时报错，不留下空的 queues
			throw new IllegalStateException(e);
		}
	}

	public void destory() {
		if (remoteJMXBrokerFacade != null) {
			remoteJMXBrokerFacade.shutdown();
		}
	}

	/**
	 * Linear search by exact name; returns null when no queue matches.
	 */
	public QueueViewMBean getQueueView(String queueName) {
		for (Object queue : this.queues) {
			QueueViewMBean qvm = (QueueViewMBean) queue;
			if (qvm.getName().equals(queueName)) {
				return qvm;
			}
		}
		return null;
	}

	/**
	 * 测试用的主方法
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Manual check that looks up two example queues and prints the consumer count of one and
		// the size of the other.
		ActivemqClient client = new ActivemqClient();
		client.init();
		QueueViewMBean queueViewMBean = client.getQueueView("example.A");
		System.out.println(queueViewMBean.getConsumerCount());
		queueViewMBean = client.getQueueView("example.B");
		System.out.println(queueViewMBean.getQueueSize());
		
	}


}
