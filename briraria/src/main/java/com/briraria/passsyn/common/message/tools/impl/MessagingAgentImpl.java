/*
 * Holds one ActiveMQ connection and one shared client-acknowledged session for a destination and
 * user. SenderImpl and ReceiverImpl read the package-private connection and session fields
 * directly, so both rely on connect having succeeded. register adds an asynchronous consumer on
 * node_receive_queue filtered by category, and registerListener also starts a
 * MessageReciveStateListener bound to this agent. reConnect and isValidConnect support recovery
 * after the link drops.
 */
package com.briraria.passsyn.common.message.tools.impl;

import com.briraria.passsyn.common.message.MessageListener;
import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.exception.DestinationException;
import com.briraria.passsyn.common.message.exception.InvalidUserException;
import com.briraria.passsyn.common.message.exception.MessagingException;
import com.briraria.passsyn.common.message.tools.Destination;
import com.briraria.passsyn.common.message.tools.MessagingAgent;
import com.briraria.passsyn.common.message.tools.Receiver;
import com.briraria.passsyn.common.message.tools.Sender;
import com.briraria.passsyn.common.message.tools.UserInfo;
import com.briraria.xflow.message.node.MessageProperties;
import com.briraria.xflow.message.node.processor.listener.MessageReciveStateListener;

import java.net.ConnectException;

import javax.jms.Connection;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessagingAgentImpl implements MessagingAgent {
	private static final Log logger = LogFactory.getLog(MessagingAgentImpl.class);

	private Destination destination;
	private UserInfo userInfo;
	/**
	 * Package-private for SenderImpl and ReceiverImpl; replaced on each successful connect.
	 */
	Connection connection;
	Session session;
	/**
	 * Cleared by a failed connect and by every disconnect, even when closing throws.
	 */
	private boolean is_connected;
	/**
	 * Read once per instance; when false, both listener-registration methods return immediately.
	 */
	private boolean isWantToConnect = MessageProperties.getIsConnectLocal();

	public MessagingAgentImpl(Destination destination, UserInfo userInfo) {
		this.destination = destination;
		this.userInfo = userInfo;
	}

	public Sender getSender() throws MessagingException {
		return new SenderImpl(this);
	}

	public Receiver getReceiver(String category) throws MessagingException {
		return new ReceiverImpl(this, category);
	}

	/**
	 * Returns early if already connected and the probe passes; a stale connection is torn down
	 * first, and failures of that teardown are only logged.
	 */
	public void connect() throws MessagingException {
		if (is_connected) {
			if (isValidConnect()) {
				return;
			} else {
				try {
					disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				    logger.info("info------ in MessageingAgentImpl", e);
				}
			}
		}

		try {
			connection = getConnection(destination, userInfo);
			connection.start();
			// With client acknowledgement, consumed messages stay unacknowledged until acknowledge
			// is called, as the listener in register does.
			session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			is_connected = true;
		} catch (JMSException e) {
			is_connected = false;
			logger.info("info------ in MessageingAgentImpl", e);
			// A ConnectException cause means the broker was unreachable, and
			// InvalidClientIDException means the user id was refused as client ID; anything else
			// becomes a plain MessagingException.
			if (e.getCause() instanceof ConnectException) {
				throw new DestinationException(e);
			} else if (e instanceof InvalidClientIDException) {
				throw new InvalidUserException(e);
			} else {
				throw new MessagingException(e);
			}
		}
	}

	public void disconnect() throws MessagingException {

		try {
			if (session != null) {
				session.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (JMSException e) {
			throw new MessagingException();
		} finally {
			is_connected = false;
		}
	}

	public boolean isConnected() {

		return is_connected;
	}

	public boolean isUserExist(UserInfo user) {
		// TODO 需实现
		return true;
	}

	public Destination getDestination() {
		return this.destination;
	}

	/*
	 * 注册消息监听器 (non-Javadoc)
	 *
	 * @see
	 * com.briraria.passsyn.common.message.tools.MessagingAgent#registerListener
	 * (com.briraria.passsyn.common.message.MessageListener)
	 */
	public void registerListener(MessageListener listener, String category) throws MessagingException {
		
		if(!isWantToConnect)return;
		
		// Started before register and left running even if register fails, since that failure is
		// only logged.
		MessageReciveStateListener processlistener = new MessageReciveStateListener();
		processlistener.setMessagingAgent(this);
		processlistener.setQueueName("node_receive_queue");
		processlistener.SetCategory(category);
		processlistener.setMessageListener(listener);

		processlistener.start();
		
		try {
			register(listener, category);
			
			logger.info("成功注册接收队列监听");
		} catch(Exception e) {
			e.printStackTrace();
			logger.info("注册接收队列监听失败info ----- ", e);
		}
		
		
	}

	private Connection getConnection(Destination dest, UserInfo user) throws JMSException {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(user.getUserId(), user.getPassword(),
				dest.getUri());
		Connection connection = factory.createConnection();
		// Only named users get a client ID; a duplicate live client ID is refused with
		// InvalidClientIDException, which connect turns into InvalidUserException.
		if (user.getUserId() != null) {
			connection.setClientID(user.getUserId());
		}
		return connection;

	}

	public UserInfo getUser() {
		return this.userInfo;
	}

	/**
	 * Waits one second, then closes and reopens; every failure is printed and swallowed, so
	 * callers must check isConnected or isValidConnect afterwards.
	 */
	public void reConnect() {
		try {
			Thread.sleep(1000);

		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			this.disconnect();
		} catch (MessagingException e1) {
			e1.printStackTrace();
		}

		try {
			this.connect();
		} catch (MessagingException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Opening and closing a throwaway session tests the connection, and creating a message tests
	 * the shared session; any exception, including a null session, reports false.
	 */
	public boolean isValidConnect() {
		try {
			if(connection==null) return false;
			Session localsession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			
			localsession.close();

			// probes the shared session; throws if it is no longer usable
			session.createBytesMessage();
		} catch (Exception e) {
			e.printStackTrace();
			logger.info(e);
			return false;
		}
		return true;
	}
	
	public void register(MessageListener listener, String category) throws Exception {
		if(!isWantToConnect)return;
		if (logger.isTraceEnabled()) {
			logger.trace("registerListener(MessageListener, String) - try to register listener for receive msg from node , category: "
					+ category);
		}

		if (!isConnected()) {
			throw new MessagingException("no connect!");
		}

		try {
			Queue des = session.createQueue("node_receive_queue");
		
			String msgselstr = null;

			// A null or blank category selects messages tagged 'default'; otherwise single quotes
			// are doubled for the selector literal, so category a'b yields ( briraria_msg_category
			// = 'a''b' ).
			if (category == null || category.trim().equals("")) {
				msgselstr = "( briraria_msg_category = 'default' ) ";
			} else {
				msgselstr = "( briraria_msg_category = '" + category.replace("'", "''") + "' )";
			}

			MessageConsumer con = session.createConsumer(des, msgselstr);

			javax.jms.MessageListener msgListener = new javax.jms.MessageListener() {
				public void onMessage(Message jmsMessage) {
					try {
						
						PTMessage ptmsg = (PTMessage) ((ObjectMessage)jmsMessage).getObject();
						
						listener.onMessage(ptmsg);

						// Acknowledged only after the listener returns; if it throws, the error is
						// logged and the message stays unacknowledged.
						jmsMessage.acknowledge();
					} catch (Exception e) {
						logger.error("onMessage(Message)", e);
					}
				}
			};

			con.setMessageListener(msgListener);
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("info ------------Exception in MessagingAgentImpl", e);
			throw (e);
		}
	}

}
