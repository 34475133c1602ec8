/*
 * Consumes messages from the slow broker and forwards them to node_receive_queue on the fast
 * broker, over its own fast-broker connection that uses client acknowledgement. Messages whose
 * category property is ack are only logged through the inherited log writer. Before each message
 * the connection is probed with isValidCon and rebuilt with reconnect if the probe fails.
 */
package com.briraria.xflow.message.node.processor.listener;

import com.briraria.passsyn.common.message.MessageConstants;
import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.tools.PTMessageTool;
import com.briraria.passsyn.common.util.SystemCommandTools;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriter;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class PreInceptMessageListener extends AbstractNodeMessageListener {

	private Connection fastBrokerConnection;

	private Session brokerSession;
	private SystemCommandTools systemCommandTools;
	
	public void setSystemCommandTools(SystemCommandTools systemCommandTools) {
        this.systemCommandTools = systemCommandTools;
    }

    public PreInceptMessageListener(final MessageLogWriter messageLogWriter)
			throws JMSException {
		super(messageLogWriter);
		if (this.fastBrokerConnection == null) {

			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					MessageConstants.FAST_BROKER_URL);
			this.fastBrokerConnection = connectionFactory.createConnection();
			// The client ID is the simple class name; ActiveMQ refuses a second live connection
			// with the same ID, so only one instance can be connected at a time.
			this.fastBrokerConnection
					.setClientID(this.getClass().getSimpleName());
			this.fastBrokerConnection.start();
			this.brokerSession = this.fastBrokerConnection
					.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		}
	}

	public void onMessage(Message message) {
		try {
			if (!isValidCon())
				reconnect();
			// Producers are created for each message on the current session, so they always belong
			// to the session that reconnect most recently built.
			Destination receiveQueueDestination = this.brokerSession
					.createQueue("node_receive_queue");
			MessageProducer fastBrokerPreReceiveProducer = this.brokerSession
					.createProducer(receiveQueueDestination);
			Destination sendQueueDestination = this.brokerSession
					.createQueue("node_send_queue");
			MessageProducer fastBrokerPreSendProducer = this.brokerSession
					.createProducer(sendQueueDestination);

			String category = message
					.getStringProperty("briraria_msg_category");

			// 确认消息只记录日志
			if (category != null
					&& category.equals("ack")) {
				// Acknowledgement messages are logged with status ACK and acknowledged, but never
				// forwarded.
				PTMessage ptMessage = PTMessageTool
						.createPTMessageFrom((ObjectMessage) message);
				this.messageLogWriter.writeLog(ptMessage,
						MessageLogWriter.MessageLogStatus.ACK);
				message.acknowledge();
				fastBrokerPreReceiveProducer.close();
				fastBrokerPreSendProducer.close();
				return;
			}

			boolean messageReceiveFinished = true;
			if (messageReceiveFinished) {
				// The cast to ObjectMessage runs before send, so a message of any other type
				// throws, is logged below, and is neither forwarded nor acknowledged.
				PTMessage ptMessage = PTMessageTool
						.createPTMessageFrom((ObjectMessage) message);
				fastBrokerPreReceiveProducer.send(message);
			}
			// acknowledge applies to the session the message arrived on, not brokerSession; it
			// comes after send, so a failed send leaves the message unacknowledged.
			message.acknowledge();
			// 每条消息的生产者用完即关
			fastBrokerPreReceiveProducer.close();
			fastBrokerPreSendProducer.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (this.log.isErrorEnabled()) {
				this.log.error("exception", e);
			}
		}

	}

	/*
	 * 判断连接是否畅通
	 */
	private boolean isValidCon() {
		// Probes by opening and closing a throwaway session on the connection and then using
		// brokerSession; an exception from either means the link is treated as down.
		try {
			Session session = this.fastBrokerConnection.createSession(false,
					Session.CLIENT_ACKNOWLEDGE);
			session.close();
			brokerSession.createBytesMessage();
			return true;
		} catch (Exception e) {
			
			return false;
		}
	}

	/**
	 * Closes the session and then the connection, each guarded separately, so a failure in one
	 * still lets the other close.
	 */
	private void disConnect() {
		try {
			if (this.brokerSession != null)
				this.brokerSession.close();
		} catch (Exception e) {
			e.printStackTrace();
			log.info(e);
		}
		try {
			if (this.fastBrokerConnection != null)
				this.fastBrokerConnection.close();
		} catch (Exception e) {
			e.printStackTrace();
			log.info(e);
		}
	}

	private void connect() throws JMSException {
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
				MessageConstants.FAST_BROKER_URL);
		this.fastBrokerConnection = connectionFactory.createConnection();
		this.fastBrokerConnection.setClientID(this.getClass().getSimpleName());
		this.fastBrokerConnection.start();
		this.brokerSession = this.fastBrokerConnection.createSession(false,
				Session.CLIENT_ACKNOWLEDGE);
	}

	private void reconnect() throws JMSException {
		// Closing first frees the client ID on the broker, which the new connection reuses.
		disConnect();
		connect();
		log.info("重新启动PerInceptMessageListener");
	}
}
