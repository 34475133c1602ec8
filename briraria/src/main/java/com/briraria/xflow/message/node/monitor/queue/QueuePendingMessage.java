/*
 * Browses ActiveMQ queues to list or count the messages waiting in them without consuming them.
 * The constructor opens one connection and one non-transacted session and keeps both for later
 * calls. Both query methods reuse that session, and destory releases it. A failed connect leaves
 * the session null and isComplete false.
 */
package com.briraria.xflow.message.node.monitor.queue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

public class QueuePendingMessage implements CheckQueueMessage {

	private static int counter = 1;

	private boolean complete = false;
	private Connection connection = null;
	private Session session;
	/**
	 * Default broker address, kept when the constructor gets a null url.
	 */
	private String url = "tcp://localhost:61616";

	public QueuePendingMessage() {
		init();
	}

	public QueuePendingMessage(String url) {
		if (url != null)
			this.url = url;
		init();
	}

	/**
	 * Starts the connection before creating the session; any failure is swallowed and only
	 * recorded in complete.
	 */
	private void init() {
		try {
			connection = getConnection();
			connection.start();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			complete = true;
		} catch (Exception e) {
			complete = false;
		}
	}

	/**
	 * Closes the session before its connection; each close is guarded separately, so the
	 * connection is still closed if closing the session fails.
	 */
	public void destory() {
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
	 * Any exception, including one from a null session, is swallowed, so the caller gets whatever
	 * was collected, possibly an empty list.
	 */
	public List<Message> getMessageList(String queue_name) {
		List<Message> messageList = new ArrayList<Message>();
		try {
			int i = 0;
			Destination destination = session.createQueue(queue_name);
			QueueBrowser queueBrowser = session
					.createBrowser((Queue) destination);
			javax.jms.Message message;
			Enumeration messageEnum = queueBrowser.getEnumeration();
			while (messageEnum.hasMoreElements()) {
				message = (javax.jms.Message) messageEnum.nextElement();
				messageList.add(message);
				i++;
			}
		} catch (Exception e) {
		}
		return messageList;
	}

	/**
	 * Counts by walking the browser's enumeration, so three waiting messages give 3. Only
	 * JMSException is caught, and it yields the count so far; other exceptions reach the caller.
	 */
	public int getQueuePendCount(String queue_name) {
		int i = 0;
		try {
			Destination destination = session.createQueue(queue_name);
			QueueBrowser queueBrowser = session
					.createBrowser((Queue) destination);
			javax.jms.Message message;
			Enumeration messageEnum = queueBrowser.getEnumeration();
			while (messageEnum.hasMoreElements()) {
				message = (javax.jms.Message) messageEnum.nextElement();
				i++;
			}
		} catch (JMSException e1) {
			e1.printStackTrace();
		}
		return i;
	}

	private Connection getConnection() throws Exception {
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
				ActiveMQConnection.DEFAULT_USER,
				ActiveMQConnection.DEFAULT_PASSWORD, url);
		return connectionFactory.createConnection();
	}

	public boolean isComplete() {
		return complete;
	}

	public static void main(String[] args) {
		QueuePendingMessage pm = new QueuePendingMessage(null);
		
		while(true){
		System.out.println(pm.getQueuePendCount("TOOL.DEFAULT"));
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		}
	}
}
