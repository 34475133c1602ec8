/*
 * Keeps a JMS queue consumer attached to an ActiveMQ broker from a background daemon thread, so
 * the supplied listener receives each arriving message. run connects on its first pass, then wakes
 * every checkTime milliseconds to probe the link with isValidConsumer. If the probe fails, run
 * tears down with closeConnect and reconnects through startUpListener. The connected flag ties
 * these steps together: startUpListener sets it last and closeConnect clears it. An interrupt
 * during the sleep ends the loop and closes the connection.
 */
package com.briraria.passsyn.common.message.jms;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 这个类主要是监听用
 * 
 */

public class MessageListenerThread extends Thread {
	private static final Log log = LogFactory
			.getLog(MessageListenerThread.class);
	/**
	 * Set true at the start of each pass of run and false by interrupt.
	 */
	private boolean running = false;
	
	/**
	 * True only between a completed startUpListener and the next closeConnect; run uses it to
	 * choose between connecting and probing.
	 */
	private boolean connected = false;
	
	/**
	 * 用于连接Activemq的连接
	 */
	private Connection connection;
	/**
	 * 用于创建jms消息的session
	 */
	private Session session;
	/**
	 * 这里jms消息的目的地，可以是topic也可以是queue
	 */
	private Destination destination;
	/**
	 * session的jms确认模式，默认为客户端确认
	 */
	private int ackMode = Session.CLIENT_ACKNOWLEDGE;
	/**
	 * 事务的控制不控制，默认为不进行事务的控制
	 */
	private boolean transacted = false;
	/**
	 * JMS服务器的用户名，默认为null
	 */
	private String user;
	/**
	 * 服务器的密码
	 */
	private String password;
	/**
	 * JMS服务器的url地址
	 */
	private String url;
	/**
	 * 指定监听什么样的队列的名字
	 */
	private String queueName;
	/**
	 * 监听用的监听器的处理类
	 */
	private AbstractMessageListener messageListener;
	
	private MessageConsumer consumer = null;
	
	/**
	 * Pause between connection checks in milliseconds: 120000 ms is two minutes, so a dropped
	 * broker link is noticed and rebuilt roughly that long after it fails.
	 */
	private long checkTime = 120000;
	
	/**
	 * User and password go to the connection factory; the three-argument constructor leaves user
	 * null, so startUpListener then connects without credentials.
	 */
	public MessageListenerThread(String user, String password,
			String url, String queueName,
			AbstractMessageListener messageListener) {
		this.user = user;
		this.password = password;
		this.url = url;
		this.queueName = queueName;
		this.messageListener = messageListener;
		this.setDaemon(true);
	}

	public MessageListenerThread( String url, String queueName,
			AbstractMessageListener messageListener) {
		this.url = url;
		this.queueName = queueName;
		this.messageListener = messageListener;
		this.setDaemon(true); // 设定此线程为守护线程
	}

	/**
	 * 重写run方法,即重写Thread中的run函数,从而达到启动监听器的功能
	 */
	@Override
	public void run() {
		while (true) {// 循环监听，被中断时退出
			try {
				running = true;
				if (!connected) { // 未连接时建立连接
					startUpListener();
				} else {
					if (!isValidConsumer()) { // 检测连接是否有效
						log.info("MessageListenerThread.startup重新启动");
						closeConnect();
						startUpListener();// 重新监听
					}
				}
			} catch (Exception e) { // 异常处理
				// A failed connect leaves connected false, because startUpListener sets it only as
				// its final step, so the next pass retries the whole connect.
				e.printStackTrace();
				if (log.isErrorEnabled()) {
					log.error("", e);
				}
			}
			try {
				// An interrupt during this sleep breaks the loop, after which the connection is
				// closed.
				Thread.sleep(checkTime);// 让当前线程暂停120s的时间
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		closeConnect();// 停止时关闭连接，不再接收
	}

	/**
	 * 此处为连接监听器
	 */
	private void startUpListener() throws Exception {

		// create JMS connection
		ActiveMQConnectionFactory connectionFactory = null;
		// A null user selects the factory constructor without credentials.
		if (this.user == null) {
			// create connectionFactory
			connectionFactory = new ActiveMQConnectionFactory(url);
		} else {
			// create connectionFactory
			connectionFactory = new ActiveMQConnectionFactory(user, password,
					url);
		}
		this.connection = connectionFactory.createConnection();
		// 启动此一消息传送连接的消息传送和消息到达传送。
		this.connection.start();

		// With no transaction and CLIENT_ACKNOWLEDGE, a message counts as consumed only once the
		// listener calls acknowledge on it.
		session = connection.createSession(transacted, ackMode);// 由它来创建队列
		destination = session.createQueue(queueName);
		consumer = session.createConsumer(destination);
		// From here the JMS provider invokes the listener for each queue message on its own; this
		// thread only supervises the connection.
		consumer.setMessageListener(this.messageListener);
		
		// Set last so that a failure in any earlier step keeps run on the connect branch.
		connected = true;
	}

	/**
	 * 这个是中断
	 */
	@Override
	public void interrupt() {
		super.interrupt();
		running = false;
	}

	/**
	 * 测试与服务器的连接
	 * 
	 * @return
	 */
	private boolean isValidConsumer() {
		Session s;
		try {
			// The probe opens and closes a throwaway session and then creates a message on the
			// live session; a JMSException from either call marks the consumer invalid and makes
			// run reconnect.
			s = this.connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);//用connection创建一个测试会话
			s.close();
			session.createBytesMessage();
			return true;
		} catch (JMSException e) {
			e.printStackTrace();
			log.info("预队列异常", e);
			return false;
		}
	}

	/**
	 * Closing the session also closes the consumer it created. Each close failure is only printed,
	 * so the connection close still runs and connected is always cleared.
	 */
	private void closeConnect() {
		if (this.session != null) {
			try {
				this.session.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}

		this.connected = false;

	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
