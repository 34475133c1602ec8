/*
 * Forwards every message it is handed, unchanged, to node_prereceive_queue on the slow broker. It
 * reuses one connection and session, which are checked before each send and rebuilt when the check
 * fails. A failed first send starts a retry loop that waits one second before each further attempt
 * and does not stop until one succeeds, blocking onMessage meanwhile. The incoming message is
 * acknowledged only after a successful send.
 */
package com.briraria.xflow.message.node.processor.listener;

import com.briraria.passsyn.common.message.MessageConstants;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriter;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class RemoteMessageListener extends AbstractNodeMessageListener {

	private Connection connection;
	private Session session;

	public RemoteMessageListener(
			MessageLogWriter messageLogWriter) throws JMSException {
		super(messageLogWriter);

		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
				MessageConstants.SLOW_BROKER_URL);
		connection = connectionFactory.createConnection();
		connection.start();
		session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
	}

	public void onMessage(Message message) {
		try {
			System.out.println("转发一个从中心接收的消息,"+message);
			System.out.println("MESSAGE_PROP_CATEGORY="+message.getStringProperty("briraria_msg_category"));
			try {
				sendMessage(message);
			} catch (Exception e1) {
				boolean flag = false;
				// There is no attempt limit: while the broker stays unreachable, this loop keeps
				// the listener's thread busy and logs one line per failure.
				while (!flag) {
					try {
						reSendMessage(message);
						flag = true;
					} catch (Exception e2) {
						log.info("重接收中心消息失败");
						
					}
				}

			}

			message.acknowledge();
		} catch (Exception e) {
			e.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("exception", e);
			}
		}
	}

	/**
	 * A null connection, or one that cannot open a throwaway session, is invalid; the existing
	 * session itself is not probed.
	 */
	private boolean isValidConnect() {
		if (connection == null) {
			return false;
		}

		Session localSession;
		try {
			localSession = connection.createSession(false,
					Session.CLIENT_ACKNOWLEDGE);
			localSession.close();
		} catch (JMSException e) {
			return false;
		}

		return true;
	}

	public void disconnect() {
		if (session != null) {
			try {
				session.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Errors are only printed, so after a failed connect the session may be null or closed and the
	 * next createQueue throws, which the callers of sendMessage treat as a failed attempt.
	 */
	private void connect() {
		ActiveMQConnectionFactory connectionFactory;
		try {
			connectionFactory = new ActiveMQConnectionFactory(
					MessageConstants.SLOW_BROKER_URL);
			connection = connectionFactory.createConnection();
			connection.start();
			session = connection.createSession(false,
					Session.CLIENT_ACKNOWLEDGE);
		} catch (JMSException e) {
			e.printStackTrace();
		}

	}

	private void reconnect() {
		disconnect();
		connect();
	}

	private void sendMessage(Message message) throws Exception {
		if (!isValidConnect()) {
			reconnect();
		}
				
		Destination receiveQueueDestination = session
				.createQueue("node_prereceive_queue");
		MessageProducer producer = session
				.createProducer(receiveQueueDestination);

		producer.send(message);
		// A new producer is created for each send and closed right after; if send throws, close is
		// skipped.
		producer.close();
	}

	private void reSendMessage(Message message) throws Exception {
		Thread.currentThread().sleep(1000);
		sendMessage(message);

	}
}
