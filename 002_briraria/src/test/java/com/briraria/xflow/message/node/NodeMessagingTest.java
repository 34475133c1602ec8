package com.briraria.xflow.message.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.briraria.passsyn.common.message.MessageConstants;
import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriter;

import java.sql.Timestamp;

import org.junit.Test;

/**
 * N2–N4，从证书验证之后开始（节点见 NodeTestBase）。
 */
public class NodeMessagingTest extends NodeTestBase {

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

	/** 只发给本节点的消息放入本节点的接收队列；同时发给别的节点的经中心，本地不另送 */
	@Test
	public void messageToThisNodeAloneIsReceivedHere() throws Exception {
		PTMessage self = message(null, SELF, PTMessage.MESSAGE_CATEGORY_DATA);
		messageTool.sendMessage(self);
		assertNotNull(await(() -> receivedMessage(self.getId())));

		PTMessage both = message(null, SELF + "," + OTHER, PTMessage.MESSAGE_CATEGORY_DATA);
		messageTool.sendMessage(both);
		assertNotNull(takeFromCenter(MessageConstants.CENTER_MESSAGE_DISPATCH_QUEUE, both.getId()));
		assertNull(receivedMessage(both.getId()));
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
		assertEquals(SELF, ack.getFrom());
		assertEquals("节点一", ack.getFromName());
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
