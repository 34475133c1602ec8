/*
 * 替代件（stubs）：代替“中心”这个外部程序。一个进程里有中心的 ActiveMQ broker（节点的 remoteBrokerPort），
 * 以 Spring RMI 导出的 SystemCommand（节点 RMITools 查找的服务名和 remoteNamingPort），
 * 以及把队列 dispatcher 中的消息转到各接收者队列的分发者。
 * 主机和端口取系统属性 center.host、center.brokerPort、center.rmiPort，缺省同节点的 config.properties。
 */
package com.briraria.passsyn.server.center;

import com.briraria.passsyn.server.command.SystemCommandImpl;
import com.briraria.passsyn.server.command.interfaces.SystemCommand;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.springframework.remoting.rmi.RmiServiceExporter;

public class CenterServer {

	private final String host;
	private final int brokerPort;
	private final int rmiPort;

	private BrokerService broker;
	private RmiServiceExporter exporter;
	private Connection connection;

	public CenterServer(String host, int brokerPort, int rmiPort) {
		this.host = host;
		this.brokerPort = brokerPort;
		this.rmiPort = rmiPort;
	}

	public void start() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("center");
		broker.setPersistent(false);
		// JMX 的 1099 端口归本地 broker
		broker.setUseJmx(false);
		broker.addConnector("tcp://" + host + ":" + brokerPort);
		broker.start();
		broker.waitUntilStarted();

		// RMI 存根里写的主机用配置的主机，不用本机的网卡地址
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", host);
		}
		exporter = new RmiServiceExporter();
		// RMITools 用接口简单类名首字母小写作服务名
		exporter.setServiceName("systemCommand");
		exporter.setServiceInterface(SystemCommand.class);
		exporter.setService(new SystemCommandImpl(broker));
		exporter.setRegistryPort(rmiPort);
		exporter.afterPropertiesSet();

		connection = new ActiveMQConnectionFactory(broker.getVmConnectorURI()).createConnection();
		Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
		session.createConsumer(session.createQueue("dispatcher")).setMessageListener(new Dispatcher(session));
		connection.start();
	}

	public void stop() throws Exception {
		connection.close();
		exporter.destroy();
		broker.stop();
		broker.waitUntilStopped();
	}

	/** broker 实际监听的端口（brokerPort 为 0 时由系统分配） */
	public int getBrokerPort() throws Exception {
		return broker.getTransportConnectors().get(0).getConnectUri().getPort();
	}

	public static void main(String[] args) throws Exception {
		String host = System.getProperty("center.host", "localhost");
		int brokerPort = Integer.parseInt(System.getProperty("center.brokerPort", "61618"));
		int rmiPort = Integer.parseInt(System.getProperty("center.rmiPort", "1199"));
		CenterServer center = new CenterServer(host, brokerPort, rmiPort);
		center.start();
		System.out.println("中心替身已启动：broker tcp://" + host + ":" + center.getBrokerPort()
				+ "，SystemCommand rmi://" + host + ":" + rmiPort + "/systemCommand");
		center.broker.waitUntilStopped();
	}
}
