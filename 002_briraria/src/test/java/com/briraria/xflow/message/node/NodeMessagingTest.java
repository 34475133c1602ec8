package com.briraria.xflow.message.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import java.sql.Timestamp;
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
import org.apache.commons.lang.SerializationUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * N2–N4，从证书验证之后开始：各部件按 xflow-message.xml 的方式组装（不含 VaildCertificate 和
 * 连接监控线程），本地 broker 和中心 broker 都是内嵌的，端口随机；中心 RMI 端口无人监听，时间取本机时间。
 */
public class NodeMessagingTest {

	private static final String SELF = "N0001";
	private static final String OTHER = "N0002";

	private static BrokerService localBroker, centerBroker;
	private static Connection center, local;
	private static DBTools dbTools;
	private static MessageLogWriter messageLogWriter;
	private static MessageToolImpl messageTool;
	private static final List<PTMessage> received = Collections.synchronizedList(new ArrayList<PTMessage>());

	private static BrokerService broker() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:0");
		broker.start();
		return broker;
	}

	private static Connection connect(BrokerService broker) throws Exception {
		Connection connection = new ActiveMQConnectionFactory(broker.getTransportConnectors().get(0).getConnectUri()).createConnection();
		connection.start();
		return connection;
	}

	@BeforeClass
	public static void startNode() throws Exception {
		localBroker = broker();
		centerBroker = broker();
		String localUrl = localBroker.getTransportConnectors().get(0).getConnectUri().toString();
		MessageConstants.FAST_BROKER_URL = MessageConstants.SLOW_BROKER_URL = MessageConstants.DEFAULT_BROKER_URL = localUrl;
		MessageProperties.setRemoteBrokerHost("localhost");
		MessageProperties.setRemoteBrokerPort("" + centerBroker.getTransportConnectors().get(0).getConnectUri().getPort());

		PasssynCertificate cert = new PasssynCertificate();
		cert.setPasssynNumber(SELF);
		cert.setPasssynName("节点一");
		RMITools rmiTools = new RMITools();
		rmiTools.setRemoteBrokerHost("localhost");
		try (ServerSocket free = new ServerSocket(0)) {
			rmiTools.setRemoteNamingPort("" + free.getLocalPort());
		}
		SystemCommandTools systemCommandTools = new SystemCommandTools();
		systemCommandTools.setRmiTools(rmiTools);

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
		processor.start();
		RemoteBrokerConnectControllorImpl controllor = new RemoteBrokerConnectControllorImpl();
		controllor.setPasssynCertificate(cert);
		controllor.setMessageLogWriter(logWriter);
		controllor.connect();
		assertTrue(controllor.getConstate());

		messageTool = new MessageToolImpl();
		messageTool.setPasssynCertificate(cert);
		messageTool.setSystemCommandTools(systemCommandTools);
		messageTool.setMessageLogWriter(logWriter);
		// 回执会改写同一个消息对象，故留一份副本
		messageTool.registMessageListener(m -> received.add((PTMessage) SerializationUtils.clone(m)), PTMessage.MESSAGE_CATEGORY_DATA);

		center = connect(centerBroker);
		local = connect(localBroker);
	}

	@AfterClass
	public static void stopBrokers() throws Exception {
		center.close();
		local.close();
		localBroker.stop();
		centerBroker.stop();
	}

	/** 如发送节点盖好的消息：from 为空时是本节点待发的消息 */
	private static PTMessage message(String from, String to, String category) {
		PTMessage message = new PTMessage("内容");
		if (from != null) {
			message.setFrom(from);
			message.setFromName(SELF.equals(from) ? "节点一" : "节点二");
			message.setSendTime("2030-01-01 00:00:00");
		}
		message.setTo(to);
		message.setToName(SELF.equals(to) ? "节点一" : "节点二");
		message.setCategory(category);
		message.setSubject("主题");
		return message;
	}

	private static void put(Connection connection, String queue, PTMessage message) throws Exception {
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		ObjectMessage objectMessage = session.createObjectMessage();
		session.createProducer(session.createQueue(queue)).send(PTMessageTool.fillJMSMessage(message, objectMessage));
		session.close();
	}

	/** 从中心队列取消息，直到取到编号为 id 的 */
	private static PTMessage takeFromCenter(String queue, String id) throws Exception {
		Session session = center.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
		try {
			for (ObjectMessage m; (m = (ObjectMessage) consumer.receive(20000)) != null;) {
				PTMessage message = (PTMessage) m.getObject();
				if (id.equals(message.getId())) return message;
			}
			return null;
		} finally {
			session.close();
		}
	}

	private static <T> T await(Callable<T> probe) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			T value = probe.call();
			if (value != null) return value;
		}
		return null;
	}

	private static PTMessage receivedMessage(String id) {
		synchronized (received) {
			for (PTMessage message : received) {
				if (id.equals(message.getId())) return message;
			}
		}
		return null;
	}

	/** messagelog 中该消息的 status、sendTime、receiveTime；没有该行时为 null */
	private static Object[] logRow(String id) throws Exception {
		return (Object[]) dbTools.queryForObject("SELECT status, sendTime, receiveTime FROM messagelog WHERE id=?", new Object[] { id });
	}

	@Test
	public void sentMessageReachesCenterDispatcherAndIsLoggedSended() throws Exception {
		PTMessage message = message(null, OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		messageTool.sendMessage(message);

		PTMessage atCenter = takeFromCenter(MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE, message.getId());
		assertNotNull(atCenter);
		assertEquals(SELF, atCenter.getFrom());
		assertEquals("节点一", atCenter.getFromName());
		assertEquals(message.getSendTime(), atCenter.getSendTime());
		Object[] row = await(() -> {
			Object[] r = logRow(message.getId());
			return r != null && "sended".equals(r[0]) ? r : null;
		});
		assertNotNull(row);
		assertEquals(Timestamp.valueOf(message.getSendTime()), row[1]);
	}

	@Test
	public void listenerGetsOnlyItsCategoryLogsReceivedAndAcks() throws Exception {
		PTMessage other = message(OTHER, SELF, PTMessage.MESSAGE_CATEGORY_WORKFLOW);
		PTMessage data = message(OTHER, SELF, PTMessage.MESSAGE_CATEGORY_DATA);
		put(local, MessageConstants.NODE_RECEIVE_QUEUE, other);
		put(local, MessageConstants.NODE_RECEIVE_QUEUE, data);

		PTMessage got = await(() -> receivedMessage(data.getId()));
		assertNotNull(got);
		assertEquals("内容", got.getContent());
		// 同一队列先放入的其它类消息若会送达，应已先到
		assertFalse(received.stream().anyMatch(m -> other.getId().equals(m.getId())));
		assertNotNull(await(() -> {
			Object[] r = logRow(data.getId());
			return r != null && "received".equals(r[0]) ? r : null;
		}));

		// 回执经 node_send_queue 发往中心，发回原发送者
		PTMessage ack = takeFromCenter(MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE, data.getId());
		assertNotNull(ack);
		assertEquals(PTMessage.MESSAGE_CATEGORY_ACK, ack.getCategory());
		assertEquals(OTHER, ack.getTo());
		assertNotNull(ack.getRecieveTime());
	}

	@Test
	public void centerQueueIsRelayedAndIncomingAckSetsReceiveTime() throws Exception {
		PTMessage fromCenter = message(OTHER, SELF, PTMessage.MESSAGE_CATEGORY_DATA);
		put(center, SELF, fromCenter);
		assertNotNull(await(() -> receivedMessage(fromCenter.getId())));

		// 本节点发出过的消息，对方的回执从中心队列回来
		PTMessage sent = message(SELF, OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		messageLogWriter.writeLog(sent, MessageLogWriter.MessageLogStatus.SENDING);
		PTMessage ack = message(OTHER, SELF, PTMessage.MESSAGE_CATEGORY_ACK);
		ack.setId(sent.getId());
		ack.setReceiveTime("2030-01-02 03:04:05");
		put(center, SELF, ack);

		Object[] row = await(() -> {
			Object[] r = logRow(sent.getId());
			return r != null && r[2] != null ? r : null;
		});
		assertNotNull(row);
		assertEquals(Timestamp.valueOf("2030-01-02 03:04:05"), row[2]);
		assertEquals("sending", row[0]);
	}
}
