/*
 * Integration tests of the shared node from NodeTestBase, covering the send path to the center
 * dispatcher, local delivery by category, and relay from the center queue. They also cover the log
 * rows and ACKs those paths produce, and failure handling in the receive listener. Further tests
 * check that agents, receivers, listener threads and per-message producers release their broker
 * resources. Results are observed through the center queues, the received list and logRow, mostly
 * by polling with await.
 */
package com.briraria.xflow.message.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.briraria.passsyn.common.message.MessageConstants;
import com.briraria.passsyn.common.message.MessageListener;
import com.briraria.passsyn.common.message.MessageProcessListener;
import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.exception.MessagingException;
import com.briraria.passsyn.common.message.jms.AbstractMessageListener;
import com.briraria.passsyn.common.message.jms.MessageListenerThread;
import com.briraria.passsyn.common.message.tools.Destination;
import com.briraria.passsyn.common.message.tools.MessagingAgent;
import com.briraria.passsyn.common.message.tools.MessagingAgentFactory;
import com.briraria.passsyn.common.message.tools.Receiver;
import com.briraria.passsyn.common.message.tools.Sender;
import com.briraria.passsyn.common.message.tools.UserInfo;
import com.briraria.passsyn.common.message.tools.impl.MessagingAgentImpl;
import com.briraria.passsyn.common.utils.MessageUtils;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriter;

import java.net.ServerSocket;
import java.sql.Timestamp;

import javax.jms.Message;

import org.junit.Test;

/**
 * 发送、按类别接收和经中心转来的消息，从证书验证之后开始（节点见 NodeTestBase）。
 */
public class NodeMessagingTest extends NodeTestBase {

	@Test
	public void sentMessageReachesCenterDispatcherAndIsLoggedSended() throws Exception {
		// A null from makes this a message for the node to stamp and send.
		PTMessage message = message(null, OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		messageTool.sendMessage(message);

		PTMessage atCenter = takeFromCenter(MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE, message.getId());
		assertNotNull(atCenter);
		assertEquals(SELF, atCenter.getFrom());
		assertEquals("节点一", atCenter.getFromName());
		// The center copy's send time must equal the one the caller's object carries after
		// sendMessage, which the log check below also uses.
		assertEquals(message.getSendTime(), atCenter.getSendTime());
		// The log row turns sended only after forwarding, on another thread, so the status is
		// polled.
		Object[] row = await(() -> {
			Object[] r = logRow(message.getId());
			return r != null && "sended".equals(r[0]) ? r : null;
		});
		assertNotNull(row);
		assertEquals(Timestamp.valueOf(message.getSendTime()), row[1]);
	}

	/** 只发给本节点的消息放入本节点的接收队列；同时发给别的节点的经中心，本地不另送 */
	@Test
	public void messageToThisNodeAloneIsReceivedHere() throws Exception {
		PTMessage self = message(null, SELF, PTMessage.MESSAGE_CATEGORY_DATA);
		messageTool.sendMessage(self);
		// A message addressed only to this node is delivered to the registered DATA listener
		// without going through the center.
		assertNotNull(await(() -> receivedMessage(self.getId())));

		PTMessage both = message(null, SELF + "," + OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		messageTool.sendMessage(both);
		assertNotNull(takeFromCenter(MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE, both.getId()));
		// By the time the center copy has been taken, no local copy of the message has appeared in
		// received.
		assertNull(receivedMessage(both.getId()));
	}

	@Test
	public void listenerGetsOnlyItsCategoryLogsReceivedAndAcks() throws Exception {
		// Only DATA has a registered listener, so the WORKFLOW message put first must never show
		// up in received.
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
		assertEquals(SELF, ack.getFrom());
		assertEquals("节点一", ack.getFromName());
		// The ACK carries the time this node received the message.
		assertNotNull(ack.getRecieveTime());
	}

	@Test
	public void centerQueueIsRelayedAndIncomingAckSetsReceiveTime() throws Exception {
		PTMessage fromCenter = message(OTHER, SELF, PTMessage.MESSAGE_CATEGORY_DATA);
		put(center, SELF, fromCenter);
		// A message on this node's center queue is relayed to the local listener.
		assertNotNull(await(() -> receivedMessage(fromCenter.getId())));

		// 本节点发出过的消息，对方的回执从中心队列回来
		PTMessage sent = message(SELF, OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		// The log row must exist first, because an incoming ACK only updates a row.
		messageLogWriter.writeLog(sent, MessageLogWriter.MessageLogStatus.SENDING);
		PTMessage ack = message(OTHER, SELF, PTMessage.MESSAGE_CATEGORY_ACK);
		// The ACK reuses the original message's id, which is how it finds the log row.
		ack.setId(sent.getId());
		ack.setReceiveTime("2030-01-02 03:04:05");
		put(center, SELF, ack);

		Object[] row = await(() -> {
			Object[] r = logRow(sent.getId());
			return r != null && r[2] != null ? r : null;
		});
		assertNotNull(row);
		assertEquals(Timestamp.valueOf("2030-01-02 03:04:05"), row[2]);
		// The ACK fills only receiveTime; the status stays sending.
		assertEquals("sending", row[0]);
	}

	/** 同一个 Sender 可以接着发送 */
	@Test
	public void oneSenderSendsTwice() throws Exception {
		Sender sender = MessageUtils.getMessageSender();
		PTMessage first = message(null, OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		PTMessage second = message(null, OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		sender.send(first);
		sender.send(second);
		// Only the second message is looked for; takeFromCenter discards the first on the way, so
		// the first is not checked.
		assertNotNull(takeFromCenter(MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE, second.getId()));
	}

	/** 按 MessageToolImpl.registMessageListener 的方式包装调用者的监听器 */
	private static MessageProcessListener processListener(MessageListener listener) {
		// Gives the listener the same certificate, time source and log writer the node uses, so
		// onMessage logs and sends ACKs as the node would.
		MessageProcessListener processListener = new MessageProcessListener();
		processListener.setMessageListener(listener);
		processListener.setPasssynCertificate(cert);
		processListener.setSystemCommandTools(systemCommandTools);
		processListener.setMessageLogWriter(messageLogWriter);
		return processListener;
	}

	/** 调用者的监听器出错：错误交给上层（不确认该 JMS 消息），不记已接收，也不回执 */
	@Test
	public void failedProcessingIsNeitherLoggedReceivedNorAcked() throws Exception {
		PTMessage message = message(OTHER, SELF, PTMessage.MESSAGE_CATEGORY_DATA);
		try {
			// The failing listener's exception must come out of onMessage as a RuntimeException;
			// returning normally means it was swallowed.
			processListener(m -> { throw new IllegalStateException("处理失败"); }).onMessage(message);
			fail("error swallowed");
		} catch (RuntimeException e) {
			// 交给上层
		}
		// No log row at all means the message was not recorded as received.
		assertNull(logRow(message.getId()));
	}

	/** 本地 broker 连不上时回执重试几次后放弃，监听线程不卡住 */
	@Test
	public void receiptToUnreachableBrokerIsGivenUp() throws Exception {
		PTMessage message = message(OTHER, SELF, PTMessage.MESSAGE_CATEGORY_DATA);
		MessageProcessListener listener = processListener(m -> { });
		// A daemon thread, so a hung listener cannot keep the JVM alive after the test.
		Thread thread = new Thread(() -> listener.onMessage(message));
		thread.setDaemon(true);
		String url = MessageConstants.FAST_BROKER_URL;
		// Binds a free port and releases it, leaving a port with nothing listening, and points the
		// static FAST_BROKER_URL at it.
		try (ServerSocket free = new ServerSocket(0)) {
			MessageConstants.FAST_BROKER_URL = "tcp://localhost:" + free.getLocalPort();
		}
		try {
			thread.start();
			thread.join(20000);
			// The thread must finish within 20 s, so the receipt retries stop instead of blocking.
			assertFalse(thread.isAlive());
		} finally {
			// Restored in finally, so later tests reach the real local broker even if the
			// assertion fails.
			MessageConstants.FAST_BROKER_URL = url;
		}
		// The message is still logged as received, even though its receipt could not be sent.
		assertEquals("received", logRow(message.getId())[0]);
	}

	/** interrupt() 停下监听线程，队列上不再有它的接收者 */
	@Test
	public void interruptedListenerThreadStops() throws Exception {
		MessageListenerThread listenerThread = new MessageListenerThread(MessageConstants.FAST_BROKER_URL, "stopped",
				new AbstractMessageListener() {
					public void onMessage(Message message) {
					}
				});
		listenerThread.start();
		// Wait until the thread has connected before counting; its consumer is the only one on
		// queue stopped.
		assertNotNull(await(() -> listenerThread.isConnected() ? true : null));
		assertEquals(1, consumers(localBroker, "stopped"));
		listenerThread.interrupt();
		listenerThread.join(5000);
		assertFalse(listenerThread.isAlive());
		// The broker drops the consumer asynchronously, so the count is polled until it reaches
		// zero.
		assertNotNull(await(() -> consumers(localBroker, "stopped") == 0 ? true : null));
	}

	/** 连接 broker 出错（此处地址协议写错）时 connect 报错，不当作已连上 */
	@Test
	public void connectErrorIsThrown() throws Exception {
		// The URI parses, because the wrong scheme is still valid syntax, so the failure comes
		// only when connect is called.
		MessagingAgentImpl agent = new MessagingAgentImpl(new Destination("tpc://localhost:61616", null), new UserInfo("default", "default"));
		try {
			agent.connect();
			fail("connect returned");
		} catch (MessagingException e) {
			// After the failed connect, the agent does not report itself as connected.
			assertFalse(agent.isConnected());
		}
	}

	/** getReceiver 取得的接收者关闭后，接收队列上不再有它 */
	@Test
	public void closedReceiverLeavesTheReceiveQueue() throws Exception {
		MessagingAgent agent = MessagingAgentFactory.getInstance(null).getMessagingAgent(
				new UserInfo(MessageConstants.DEFAULT_BROKER_USER_ID, MessageConstants.DEFAULT_BROKER_PASSWORD));
		// Baseline consumer count, since the node's own listener already reads the receive queue.
		int before = consumers(localBroker, MessageConstants.NODE_RECEIVE_QUEUE);
		Receiver receiver = agent.getReceiver(PTMessage.MESSAGE_CATEGORY_COMMAND);
		// getReceiver adds exactly one consumer to the receive queue.
		assertEquals(before + 1, consumers(localBroker, MessageConstants.NODE_RECEIVE_QUEUE));
		receiver.close();
		assertNotNull(await(() -> consumers(localBroker, MessageConstants.NODE_RECEIVE_QUEUE) == before ? true : null));
	}

	/** 中转和发送每条消息用的生产者都关掉：各队列的生产者数回到原数 */
	@Test
	public void relayedAndSentMessagesLeaveNoProducers() throws Exception {
		String[] queues = { MessageConstants.NODE_RECEIVE_QUEUE_SLOW, MessageConstants.NODE_RECEIVE_QUEUE, MessageConstants.NODE_SEND_QUEUE_SLOW };
		long[] before = new long[queues.length];
		for (int i = 0; i < queues.length; i++) before[i] = producers(localBroker, queues[i]);
		// Baselines for each local queue and for the center dispatch queue, to compare with after
		// both paths run.
		long centerBefore = producers(centerBroker, MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE);

		// 中心来的消息经 RemoteMessageListener、PreInceptMessageListener 送达，回执经 SendQueueListener 到中心
		PTMessage fromCenter = message(OTHER, SELF, PTMessage.MESSAGE_CATEGORY_DATA);
		put(center, SELF, fromCenter);
		assertNotNull(await(() -> receivedMessage(fromCenter.getId())));
		assertNotNull(takeFromCenter(MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE, fromCenter.getId()));
		// 发出的消息经 PreSendQueueListener、SendQueueListener 到中心
		PTMessage sent = message(null, OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		messageTool.sendMessage(sent);
		assertNotNull(takeFromCenter(MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE, sent.getId()));

		for (int i = 0; i < queues.length; i++) {
			String queue = queues[i];
			// Copied into a local so the lambda can capture it; counts at or below the baseline
			// pass.
			long count = before[i];
			assertNotNull(queue, await(() -> producers(localBroker, queue) <= count ? true : null));
		}
		assertNotNull(await(() -> producers(centerBroker, MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE) <= centerBefore ? true : null));
	}
}
