/*
 * Sends PTMessage objects to node_presend_queue over the agent's shared session, converting each
 * into an ObjectMessage through PTMessageTool. The constructor tries to repair the agent's
 * connection before taking its session, and each send opens and closes its own producer.
 */
package com.briraria.passsyn.common.message.tools.impl;

import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.exception.MessagingException;
import com.briraria.passsyn.common.message.tools.PTMessageTool;
import com.briraria.passsyn.common.message.tools.Sender;

import java.io.IOException;
import java.util.HashMap;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SenderImpl implements Sender {

	private static final Log logger = LogFactory.getLog(SenderImpl.class);
	private MessagingAgentImpl agent;
	private Session session;
	private MessageProducer producer;

	/**
	 * Reconnects when the agent is not connected, and again when the probe fails; reConnect never
	 * throws, so a failed reconnect shows up only when the session is used below.
	 */
	public SenderImpl(MessagingAgentImpl agent) throws MessagingException {
		if (!agent.isConnected()){
			
			logger.info("没有连接到消息中间件");
			agent.reConnect();
		}

		this.agent = agent;
		if(!agent.isValidConnect())
			agent.reConnect();

		try {
			// Captured once; a later reconnect of the agent replaces agent.session but not this
			// field.
			this.session = agent.session;
			Destination to = session.createQueue("node_presend_queue");
			producer = session.createProducer(to);
		} catch (Exception e) {
			
			if(!agent.isValidConnect()){
				logger.info("没有连接到消息中间件");
				agent.reConnect();
			}
		
			// Whether or not this second attempt succeeds, the constructor goes on to throw
			// MessagingException.
			try {
				this.session = agent.session;
				Destination to = session.createQueue("node_presend_queue");
				producer = session.createProducer(to);
			} catch (Exception ex) {
				logger.info(e);
			}
			
			logger.error(e);
			
			e.printStackTrace();
			throw new MessagingException("JMS Exception");
		}
	}

	private ObjectMessage getJmsMsg(PTMessage msg) throws JMSException, IOException {
		
		ObjectMessage omsg = session.createObjectMessage();
		PTMessageTool.fillJMSMessage(msg, omsg);

		return omsg;
	}

	public void send(PTMessage message) throws MessagingException {
		send(message, true);
	}

	/**
	 * The producer is null after every completed send, so each call except the first builds a
	 * fresh producer.
	 */
	public void send(PTMessage message, boolean isSaved) throws MessagingException {
		try {
			// 上次发送后生产者已关闭，再发时重建
			if (producer == null) {
				producer = session.createProducer(session.createQueue("node_presend_queue"));
			}
			Message msg = getJmsMsg(message);
			producer.send(msg);

			if (logger.isDebugEnabled()) {
				// Logs sender, recipient, category and subject from the HashMap held in the
				// message's properties object property.
				HashMap p = (HashMap) msg.getObjectProperty("properties");

				logger.debug(new StringBuilder().append("send(Message) - send message to node : messageId: ")
						.append(msg.getJMSMessageID()).append(" from: ").append(p.get("briraria_msg_from"))
						.append(" to: ").append(p.get("briraria_msg_to")).append(" category: ")
						.append(p.get("briraria_msg_category")).append(" subject: ")
						.append(p.get("briraria_msg_subject")).toString());
			}
			producer.close();
			producer = null;
		} catch (JMSException je) {
			throw new MessagingException(je);
		} catch (IOException ie) {
			throw new MessagingException(ie);
		}
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}
}
