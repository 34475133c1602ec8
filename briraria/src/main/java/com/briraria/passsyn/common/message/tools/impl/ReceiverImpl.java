/*
 * Pulls PTMessage objects from a queue, node_receive_queue by default, through a consumer filtered
 * by message category. Each receiver opens its own auto-acknowledged session on the agent's
 * connection, so messages are acknowledged on receipt and closing the receiver closes only that
 * session.
 */
package com.briraria.passsyn.common.message.tools.impl;

import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.exception.MessagingException;
import com.briraria.passsyn.common.message.tools.Receiver;

import java.io.IOException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReceiverImpl implements Receiver {
	private static final Log logger = LogFactory.getLog(ReceiverImpl.class);
	
	private MessageConsumer consumer = null;
	private Session session;

	/**
	 * Requires a connected agent; any JMS failure while building the session or consumer is
	 * wrapped in MessagingException.
	 */
	public ReceiverImpl(MessagingAgentImpl agent, String category, String destination) throws MessagingException {
		if (!agent.isConnected())
			throw new MessagingException();
		try {
			this.session = agent.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	
			String msgselstr;
			if ((category == null) || (category.trim().equals(""))) {
				msgselstr = "( briraria_msg_category = 'default' ) ";
			} else {
				msgselstr = "( briraria_msg_category = '" + category.replace("'", "''") + "' )";
			}
			Destination from = this.session.createQueue(destination);

			consumer = session.createConsumer(from,msgselstr);
				// Starts delivery on the shared connection; per JMS, starting an already started
				// connection has no effect.
				agent.connection.start();
		} catch (Exception e) {
			throw new MessagingException(e);
		}
	}
	
	public ReceiverImpl(MessagingAgentImpl agent, String category) throws MessagingException {
		this(agent, category, "node_receive_queue");
	}

	public PTMessage receive() throws MessagingException {

		return getMessage();

	}

	public PTMessage receiveNoWait() throws MessagingException {
		return getMessageAyn();
	}


	public void close() throws MessagingException {
		try {
			session.close();
		} catch (JMSException e) {
			throw new MessagingException(e);
		}
	}

	public void loadFrom(PTMessage message,ObjectMessage msg) throws IOException, JMSException {
        message  = (PTMessage)msg.getObject();
    }


	private PTMessage getMessage() throws MessagingException {
		try {
			if(logger.isTraceEnabled())
				logger.trace("getMessage() - try receive a message from node ");
			
			// Blocks with no timeout until a matching message arrives; a non-object message fails
			// the cast and is reported as MessagingException.
			ObjectMessage msg = (ObjectMessage)consumer.receive();
			
			return (PTMessage)msg.getObject();
		} catch (Exception e) {
			throw new MessagingException(e);
		}
	}
	
	private PTMessage getMessageAyn(){
		try {
			// Returns null when no message is waiting or any step fails, after logging the
			// exception.
			ObjectMessage msg = (ObjectMessage)consumer.receiveNoWait();
			return (PTMessage)msg.getObject();
		} catch (Exception e) {
			logger.error("getMessageAyn()",e);
		}
		return null;
	}


	/**
	 * Closes the session on garbage collection if close was never called.
	 */
	protected void finalize() throws Throwable {
		session.close();
		super.finalize();
	}

}
