/*
 * Builds one node per JVM on two embedded, non-persistent brokers with random ports: a local one
 * and a center one. The node's URLs and remote port are rewritten to point at them. The RMI time
 * port is bound to nothing, and the message log lives in an in-memory HSQLDB database. Subclasses
 * reach the node through the static fields and helpers here: message() builds messages, put() and
 * takeFromCenter() move them on queues, and await() polls until the node's listener threads have
 * acted. received collects copies of everything the registered DATA listener gets.
 */
package com.briraria.xflow.message.node;

import static org.junit.Assert.assertTrue;

import com.briraria.passsyn.common.message.MessageConstants;
import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.tools.PTMessageTool;
import com.briraria.passsyn.common.tools.DBTools;
import com.briraria.passsyn.common.tools.RMITools;
import com.briraria.passsyn.common.util.SystemCommandTools;
import com.briraria.security.passsyncert.PasssynCertificate;
import com.briraria.xflow.message.node.controllor.RemoteBrokerConnectControllorImpl;
import com.briraria.xflow.message.node.processor.MessageProcessor;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriter;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriterImpl;
import com.briraria.xflow.message.node.tool.MessageToolImpl;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.commons.lang.SerializationUtils;
import org.junit.BeforeClass;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * 从证书验证之后开始的节点：各部件按 xflow-message.xml 的方式组装（不含 VaildCertificate 和
 * 连接监控线程），本地 broker 和中心 broker 都是内嵌的，端口随机；中心 RMI 端口无人监听，时间取本机时间。
 */
public abstract class NodeTestBase {

	/**
	 * Node numbers: SELF is the node under test, OTHER a peer that exists only as an address.
	 */
	protected static final String SELF = "N0001";
	protected static final String OTHER = "N0002";

	/**
	 * Static and shared by every test class; NodeLinkTest reassigns centerBroker and center after
	 * its restart.
	 */
	protected static BrokerService localBroker, centerBroker;
	protected static Connection center, local;
	protected static PasssynCertificate cert;
	protected static RemoteBrokerConnectControllorImpl controllor;
	protected static SystemCommandTools systemCommandTools;
	protected static DBTools dbTools;
	protected static MessageLogWriter messageLogWriter;
	protected static MessageToolImpl messageTool;
	/**
	 * Synchronized because the listener thread appends while tests read; iterating still needs the
	 * lock taken in receivedMessage.
	 */
	protected static final List<PTMessage> received = Collections.synchronizedList(new ArrayList<PTMessage>());

	/**
	 * Port 0 picks a free port; with persistence and JMX off, messages vanish when the broker
	 * stops and no management port is opened.
	 */
	protected static BrokerService broker(int port) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:" + port);
		broker.start();
		return broker;
	}

	protected static Connection connect(BrokerService broker) throws Exception {
		// Connects through the broker's first connector; start() is needed before consumers on
		// this connection receive anything.
		Connection connection = new ActiveMQConnectionFactory(broker.getTransportConnectors().get(0).getConnectUri()).createConnection();
		connection.start();
		return connection;
	}

	/** 各测试类共用一个节点（PreSendQueueListener 等的 clientID 每个 broker 只能有一个），不停止 */
	@BeforeClass
	public static void startNode() throws Exception {
		// A later test class's @BeforeClass returns here and reuses the running node.
		if (localBroker != null) return;
		localBroker = broker(0);
		centerBroker = broker(0);
		String localUrl = localBroker.getTransportConnectors().get(0).getConnectUri().toString();
		// All three broker URLs point at the local broker and must be set before any node part
		// reads them.
		MessageConstants.FAST_BROKER_URL = MessageConstants.SLOW_BROKER_URL = MessageConstants.DEFAULT_BROKER_URL = localUrl;
		MessageProperties.setRemoteBrokerHost("localhost");
		// The center is reached on localhost at the center broker's random port.
		MessageProperties.setRemoteBrokerPort("" + centerBroker.getTransportConnectors().get(0).getConnectUri().getPort());

		cert = new PasssynCertificate();
		cert.setPasssynNumber(SELF);
		cert.setPasssynName("节点一");
		RMITools rmiTools = new RMITools();
		rmiTools.setRemoteBrokerHost("localhost");
		// The port is freed on closing, so RMI calls find nothing listening and fall back to local
		// time.
		try (ServerSocket free = new ServerSocket(0)) {
			rmiTools.setRemoteNamingPort("" + free.getLocalPort());
		}
		systemCommandTools = new SystemCommandTools();
		systemCommandTools.setRmiTools(rmiTools);

		// The named in-memory database lives as long as the JVM, so log rows from earlier tests
		// remain.
		DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:hsqldb:mem:messagelog", "sa", "");
		dataSource.setDriverClassName("org.hsqldb.jdbcDriver");
		// 同 jdbc:initialize-database ignore-failures="ALL"
		DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(false, true, null,
				new ClassPathResource("META-INF/com/briraria/xflow/message/node/messagelog.sql")), dataSource);
		dbTools = new DBTools();
		dbTools.setDataSource(dataSource);
		MessageLogWriterImpl logWriter = new MessageLogWriterImpl();
		logWriter.setDbUtils(dbTools);
		logWriter.setSystemCommandTools(systemCommandTools);
		messageLogWriter = logWriter;

		MessageProcessor processor = new MessageProcessor();
		processor.setPasssynCertificate(cert);
		processor.setSystemCommandTools(systemCommandTools);
		processor.setMessageLogWriter(logWriter);
		// The processor starts before the controllor connects to the center.
		processor.start();
		controllor = new RemoteBrokerConnectControllorImpl();
		controllor.setPasssynCertificate(cert);
		controllor.setMessageLogWriter(logWriter);
		controllor.connect();
		// Setup stops here unless the link to the center is up.
		assertTrue(controllor.getConstate());

		messageTool = new MessageToolImpl();
		messageTool.setPasssynCertificate(cert);
		messageTool.setSystemCommandTools(systemCommandTools);
		messageTool.setMessageLogWriter(logWriter);
		// 回执会改写同一个消息对象，故留一份副本
		messageTool.registMessageListener(m -> received.add((PTMessage) SerializationUtils.clone(m)), PTMessage.MESSAGE_CATEGORY_DATA);

		// Plain client connections that tests use to put and take messages directly.
		center = connect(centerBroker);
		local = connect(localBroker);
	}

	/** 如发送节点盖好的消息：from 为空时是本节点待发的消息 */
	protected static PTMessage message(String from, String to, String category) {
		// Every message gets content, a recipient, a category and a subject; the sender fields are
		// left to the node when from is null.
		PTMessage message = new PTMessage("内容");
		if (from != null) {
			message.setFrom(from);
			message.setFromName(SELF.equals(from) ? "节点一" : "节点二");
			message.setSendTime("2030-01-01 00:00:00");
		}
		message.setTo(to);
		// Example: a to of N0001,N0002 does not equal SELF, so it gets the OTHER node's name.
		message.setToName(SELF.equals(to) ? "节点一" : "节点二");
		message.setCategory(category);
		message.setSubject("主题");
		return message;
	}

	protected static void put(Connection connection, String queue, PTMessage message) throws Exception {
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		ObjectMessage objectMessage = session.createObjectMessage();
		// fillJMSMessage copies the message into the JMS object message; closing the session also
		// closes the producer.
		session.createProducer(session.createQueue(queue)).send(PTMessageTool.fillJMSMessage(message, objectMessage));
		session.close();
	}

	/** 从中心队列取消息，直到取到编号为 id 的 */
	protected static PTMessage takeFromCenter(String queue, String id) throws Exception {
		ObjectMessage m = takeJmsFromCenter(queue, id);
		return m == null ? null : (PTMessage) m.getObject();
	}

	protected static ObjectMessage takeJmsFromCenter(String queue, String id) throws Exception {
		Session session = center.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
		try {
			// Each receive waits up to 20 s; messages with other ids are consumed and dropped, and
			// null comes back after 20 s with nothing received.
			for (ObjectMessage m; (m = (ObjectMessage) consumer.receive(20000)) != null;) {
				if (id.equals(((PTMessage) m.getObject()).getId())) return m;
			}
			return null;
		} finally {
			session.close();
		}
	}

	protected static <T> T await(Callable<T> probe) throws Exception {
		// Calls probe every 100 ms for up to 20 s; a null means not yet, and a null return means
		// the time ran out, which callers catch with assertNotNull.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			T value = probe.call();
			if (value != null) return value;
		}
		return null;
	}

	protected static PTMessage receivedMessage(String id) {
		// Locks the list while iterating, so a concurrent add from the listener cannot break the
		// loop.
		synchronized (received) {
			for (PTMessage message : received) {
				if (id.equals(message.getId())) return message;
			}
		}
		return null;
	}

	/** broker 上该队列的接收者数 */
	protected static int consumers(BrokerService broker, String queue) throws Exception {
		return broker.getDestination(new ActiveMQQueue(queue)).getConsumers().size();
	}

	/** broker 上该队列的生产者数 */
	protected static long producers(BrokerService broker, String queue) throws Exception {
		return broker.getDestination(new ActiveMQQueue(queue)).getDestinationStatistics().getProducers().getCount();
	}

	/** messagelog 中该消息的 status、sendTime、receiveTime；没有该行时为 null */
	protected static Object[] logRow(String id) throws Exception {
		// Columns come back in select order, so index 0 is the status, 1 the send time and 2 the
		// receive time.
		return (Object[]) dbTools.queryForObject("SELECT status, sendTime, receiveTime FROM messagelog WHERE id=?", new Object[] { id });
	}
}
