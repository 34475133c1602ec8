/*
 * Integration tests run against the shared node that NodeTestBase starts once per JVM. The outage
 * test stops the center broker and restarts it on the same port while ConnectionMonitorImpl and
 * ReSendQueueMessage run. It then replaces the shared centerBroker and center fields, so later
 * tests use the new ones. Other tests browse a queue without consuming it and round-trip a message
 * with an append. They also feed node_send_queue directly, call MessageLogWriter with each status
 * in turn, and time the RMI fallback. Most checks poll with await, because the node's listeners
 * work on their own threads.
 */
package com.briraria.xflow.message.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briraria.passsyn.common.message.MessageConstants;
import com.briraria.passsyn.common.message.PTAppend;
import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.queuesbrowse.UserProperties;
import com.briraria.passsyn.common.util.RMITimeUtils;
import com.briraria.xflow.message.node.monitor.connection.ConnectionMonitorImpl;
import com.briraria.xflow.message.node.monitor.queue.QueuePendingMessage;
import com.briraria.xflow.message.node.monitor.queue.ReSendQueueMessage;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriter.MessageLogStatus;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.commons.lang.time.DateFormatUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 与中心连接的监控和重连，队列查看，带附件的消息，以及发送路由、消息日志、取时间的规则。
 */
public class NodeLinkTest extends NodeTestBase {

	/**
	 * Holds the file used as an append; the file is removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 中心停了监控报 -1，回来报 1；ReSendQueueMessage 随即重连，停机时发的消息到达 dispatcher */
	@Test
	public void messageSentWhileCenterIsDownReachesDispatcherAfterReconnect() throws Exception {
		// Set through the class before the monitor is created, so the value stays in effect for
		// any later test in the same JVM.
		MessageProperties.setConcheckTime(200);
		ConnectionMonitorImpl monitor = new ConnectionMonitorImpl();
		monitor.setPasssynCertificate(cert);
		monitor.start();
		ReSendQueueMessage reSend = new ReSendQueueMessage();
		reSend.setConnectionMonitor(monitor);
		reSend.setRemoteBrokerConnectControllor(controllor);
		reSend.start();
		// Waiting for the first status of 1 before stopping the broker ensures that the later -1
		// comes from the outage and not from the not-yet-checked state.
		assertNotNull(await(() -> monitor.getConnectionStatus() == 1 ? 1 : null));

		// The port is saved so the broker can restart where startNode already pointed
		// MessageProperties' remote port.
		int port = centerBroker.getTransportConnectors().get(0).getConnectUri().getPort();
		// The shared center connection is closed first because its broker is about to stop; a new
		// one replaces it after the restart.
		center.close();
		centerBroker.stop();
		centerBroker.waitUntilStopped();
		assertNotNull(await(() -> monitor.getConnectionStatus() == -1 ? -1 : null));
		assertFalse(controllor.isValidCenterCon());
		PTMessage message = message(null, OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		messageTool.sendMessage(message);
		// 已记 SENDING 并转到 node_send_queue，SendQueueListener 连不上中心，消息留在本地
		assertNotNull(await(() -> logRow(message.getId())));
		// One second after the log row appears, the status is still sending, so nothing marked the
		// message sended while the center was down.
		Thread.sleep(1000);
		assertEquals("sending", logRow(message.getId())[0]);

		// Reassigns the static fields, so every later test that uses center or centerBroker talks
		// to the restarted broker.
		centerBroker = broker(port);
		center = connect(centerBroker);
		assertNotNull(await(() -> monitor.getConnectionStatus() == 1 ? 1 : null));
		// The message queued during the outage must reach the dispatch queue once the link is
		// back; takeFromCenter discards any other messages on the way.
		assertNotNull(takeFromCenter(MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE, message.getId()));
		// The controllor needs time after the monitor reports 1 before both getConstate and
		// isValidCenterCon turn true, so this is polled too.
		assertNotNull(await(() -> controllor.getConstate() && controllor.isValidCenterCon() ? true : null));
	}

	/** 每次断线后重连，查看队列用的连接和旧的转发监听器的连接都关掉，本地 broker 上的连接数不增 */
	@Test
	public void reconnectAfterOutageLeavesNoExtraLocalConnection() throws Exception {
		// Baseline count of live connections on the local broker's first connector.
		int before = localBroker.getTransportConnectors().get(0).getConnections().size();
		ReSendQueueMessage reSend = new ReSendQueueMessage("inspected", MessageConstants.DEFAULT_BROKER_URL);
		// ConnectionMonitor has a single method, so a lambda returning 1 stands in for a link that
		// is always up.
		reSend.setConnectionMonitor(() -> 1);
		reSend.setRemoteBrokerConnectControllor(controllor);
		reSend.reSendQueueMessage("inspected", MessageConstants.DEFAULT_BROKER_URL);
		assertTrue(controllor.getConstate());
		// The count may drop only once the closes have been processed, so the check polls and
		// accepts anything at or below the baseline.
		assertNotNull(await(() -> localBroker.getTransportConnectors().get(0).getConnections().size() <= before ? true : null));
	}

	/** 类在目录里（非 jar）时也从上层的 conf/credentials.properties 读到 ActivemqClient 用的用户和密码 */
	@Test
	public void credentialsAreReadForClassesInAFolder() {
		// Both values come from the credentials file that UserProperties finds above the class
		// folder.
		assertEquals("system", UserProperties.getUser());
		assertEquals("manager", UserProperties.getPassword());
	}

	/** 数出并列出待取的消息，不取走 */
	@Test
	public void pendingMessagesAreCountedAndListedWithoutConsuming() throws Exception {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			PTMessage message = message(OTHER, SELF, PTMessage.MESSAGE_CATEGORY_DATA);
			// Put straight on the local queue inspected with a plain producer, bypassing the
			// node's send path.
			put(local, "inspected", message);
			ids.add(message.getId());
		}
		QueuePendingMessage pending = new QueuePendingMessage(MessageConstants.DEFAULT_BROKER_URL);
		// The browser must report complete before the counts below are trusted.
		assertTrue(pending.isComplete());
		assertEquals(2, pending.getQueuePendCount("inspected"));
		List<String> listed = new ArrayList<String>();
		for (Message m : pending.getMessageList("inspected")) listed.add(m.getStringProperty("id"));
		// Browsing lists the messages in the order they were put.
		assertEquals(ids, listed);
		// The count is still 2 after listing, so browsing consumed nothing.
		assertEquals(2, pending.getQueuePendCount("inspected"));

		// Receiving both messages proves they were still on the queue, and leaves inspected empty
		// on the broker that the other test classes share.
		Session session = local.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = session.createConsumer(session.createQueue("inspected"));
		assertNotNull(consumer.receive(5000));
		assertNotNull(consumer.receive(5000));
		session.close();
	}

	/** 发出时 JMS 消息带各附件的头，收到时附件还在；调用者不填 toName 的消息也照常回执 */
	@Test
	public void messageWithAppendsIsSentAndReceivedWithAppendHeaders() throws Exception {
		File file = tmp.newFile("附件.txt");
		Files.write(file.toPath(), "附件内容".getBytes("UTF-8"));
		PTAppend append = new PTAppend(file.toURI().toURL().toString());
		PTMessage sent = new PTMessage("内容");
		sent.setTo(OTHER);
		sent.setCategory(PTMessage.MESSAGE_CATEGORY_DATA);
		sent.getAppends().add(append);
		// sendMessage sends the append's header with the message; the append itself is read from
		// the file URL.
		messageTool.sendMessage(sent);

		ObjectMessage atCenter = takeJmsFromCenter(MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE, sent.getId());
		// appendNumber counts the appends; with one append it is 1.
		assertEquals(1, atCenter.getIntProperty("appendNumber"));
		PTAppend header = new PTAppend();
		// The first entry of appendHeaderList is a header string that fillHeader parses back into
		// properties, which must match the original append.
		header.fillHeader((String) ((List<?>) atCenter.getObjectProperty("appendHeaderList")).get(0));
		assertEquals(append.getProps(), header.getProps());
		assertEquals(append.getProps(), ((PTMessage) atCenter.getObject()).getAppends().get(0).getProps());

		// 另一节点照此发来的消息
		PTMessage incoming = message(OTHER, SELF, PTMessage.MESSAGE_CATEGORY_DATA);
		// Drops toName, as a sender that never set it would.
		incoming.getProps().remove(PTMessage.MESSAGE_PROP_TO_NAME);
		incoming.getAppends().add(append);
		// The center queue named after this node's number (SELF) is the one the node reads from
		// the center.
		put(center, SELF, incoming);
		PTMessage got = await(() -> receivedMessage(incoming.getId()));
		assertEquals(append.getProps(), got.getAppends().get(0).getProps());
		// The ACK carries the incoming message's id, which is why takeFromCenter can find it by
		// that id.
		PTMessage ack = takeFromCenter(MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE, incoming.getId());
		assertEquals(PTMessage.MESSAGE_CATEGORY_ACK, ack.getCategory());
		assertEquals(OTHER, ack.getTo());
		// The ACK's fromName is this node's name from the certificate, even though the incoming
		// message had no toName.
		assertEquals("节点一", ack.getFromName());
	}

	/** PreSendQueueListener：都记 SENDING；只有含别的节点的才转往中心 */
	@Test
	public void preSendForwardsOnlyMessagesWithAnotherRecipient() throws Exception {
		PTMessage self = message(null, SELF, PTMessage.MESSAGE_CATEGORY_DATA);
		PTMessage both = message(null, SELF + "," + OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		PTMessage other = message(null, OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		// none has its to property removed below, and last goes last so it can act as the end
		// marker.
		PTMessage none = message(null, OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		none.getProps().remove(PTMessage.MESSAGE_PROP_TO);
		PTMessage last = message(null, OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		List<PTMessage> all = Arrays.asList(self, both, other, none, last);
		List<String> ids = new ArrayList<String>();
		for (PTMessage message : all) {
			// Put straight on node_send_queue, skipping messageTool, so only PreSendQueueListener
			// decides what goes on.
			put(local, MessageConstants.NODE_SEND_QUEUE, message);
			ids.add(message.getId());
		}

		// 按序经过同一条路，最后一条到了，前面该到的都已到
		List<String> forwarded = new ArrayList<String>();
		Session session = center.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = session.createConsumer(session.createQueue(MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE));
		// The loop stops once last arrives, or when 20 s pass with nothing received; messages left
		// by other tests are skipped by the id filter.
		for (ObjectMessage m; !forwarded.contains(last.getId()) && (m = (ObjectMessage) consumer.receive(20000)) != null;) {
			PTMessage message = (PTMessage) m.getObject();
			if (ids.contains(message.getId())) {
				// All five messages were built with a null from, so the node must have stamped its
				// own number.
				assertEquals(SELF, message.getFrom());
				forwarded.add(message.getId());
			}
		}
		session.close();
		// Only the messages naming another node are forwarded, in the order they were put; self
		// and none never reach the center.
		assertEquals(Arrays.asList(both.getId(), other.getId(), last.getId()), forwarded);
		assertEquals("sending", logRow(self.getId())[0]);
		assertEquals("sending", logRow(none.getId())[0]);
	}

	@Test
	public void logInsertsOnSendingAndReceivedAndUpdatesOnSendedAndAck() throws Exception {
		// These are the times that message() and setReceiveTime put on the messages, as the log
		// columns should hold them.
		Timestamp sendTime = Timestamp.valueOf("2030-01-01 00:00:00"), receiveTime = Timestamp.valueOf("2030-01-02 00:00:00");
		PTMessage message = message(SELF, OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		message.setReceiveTime("2030-01-02 00:00:00");
		// Before any row exists, SENDED and ACK insert nothing: they only update an existing row.
		messageLogWriter.writeLog(message, MessageLogStatus.SENDED);
		messageLogWriter.writeLog(message, MessageLogStatus.ACK);
		assertNull(logRow(message.getId()));
		messageLogWriter.writeLog(message, MessageLogStatus.SENDING);
		// The SENDING insert leaves both time columns null.
		assertArrayEquals(new Object[] { "sending", null, null }, logRow(message.getId()));
		messageLogWriter.writeLog(message, MessageLogStatus.SENDED);
		// SENDED sets the status and copies the message's send time.
		assertArrayEquals(new Object[] { "sended", sendTime, null }, logRow(message.getId()));
		messageLogWriter.writeLog(message, MessageLogStatus.ACK);
		// ACK fills receiveTime but leaves the status at sended.
		assertArrayEquals(new Object[] { "sended", sendTime, receiveTime }, logRow(message.getId()));

		PTMessage incoming = message(OTHER, SELF, PTMessage.MESSAGE_CATEGORY_DATA);
		incoming.setReceiveTime("2030-01-02 00:00:00");
		// RECEIVED inserts a new row carrying both the send and the receive time.
		messageLogWriter.writeLog(incoming, MessageLogStatus.RECEIVED);
		assertArrayEquals(new Object[] { "received", sendTime, receiveTime }, logRow(incoming.getId()));
	}

	/** 中心 RMI 连不上：三次失败（每次后等 800 毫秒）后取开始时的本机时间 */
	@Test
	public void rmiTimeFallsBackToLocalTimeAfterThreeFailures() {
		// The fixed-width pattern makes the string order match the time order, so compareTo can
		// bound the result.
		String pattern = "yyyy-MM-dd HH:mm:ss";
		String before = DateFormatUtils.format(new Date(), pattern);
		long start = System.currentTimeMillis();
		// Nothing listens on the RMI port chosen in startNode, so every attempt fails.
		String time = RMITimeUtils.getRmiOrLocTime(systemCommandTools);
		long end = System.currentTimeMillis();

		assertTrue(end - start >= 3 * 800);
		// Example: with start at 10:00:00.3 and end at 10:00:02.8, end minus 2400 ms formats as
		// 10:00:00, so only a time read at the start passes; a time read after the retries,
		// 10:00:02, fails.
		assertTrue(time, time.compareTo(before) >= 0 && time.compareTo(DateFormatUtils.format(end - 3 * 800, pattern)) <= 0);
	}
}
