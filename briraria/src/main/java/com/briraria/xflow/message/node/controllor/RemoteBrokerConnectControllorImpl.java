/*
 * Connects the node to two message brokers. One consumer reads the local queue "node_send_queue"
 * and hands messages to a SendQueueListener; the other reads the center broker's queue named by
 * the certificate's number and hands messages to a RemoteMessageListener. connect opens the local
 * side first and the center side second, and marks the state connected only when both succeed; any
 * failure runs disConnect, which closes whatever part was opened. reConnect is disConnect followed
 * by connect, and both connect and reConnect do nothing when the isConnectCenter setting read at
 * construction is "false". The certificate must be set before connect, and the log writer is
 * passed to both listeners.
 */
package com.briraria.xflow.message.node.controllor;

import com.briraria.passsyn.common.message.MessageConstants;
import com.briraria.security.passsyncert.PasssynCertificate;
import com.briraria.xflow.message.node.MessageProperties;
import com.briraria.xflow.message.node.interfaces.RemoteBrokerConnectControllor;
import com.briraria.xflow.message.node.processor.listener.AbstractNodeMessageListener;
import com.briraria.xflow.message.node.processor.listener.RemoteMessageListener;
import com.briraria.xflow.message.node.processor.listener.SendQueueListener;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriter;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteBrokerConnectControllorImpl implements
		RemoteBrokerConnectControllor {
	
	private Log log = LogFactory.getLog(RemoteBrokerConnectControllorImpl.class);
	
	
	/* 接收本地信息Consumer */
	private Connection slowBrokerSendConnection;
	private Session slowBrokerSendSession;
	private Destination slowBrokerSendDestination;

	// 远程消息接收者
	private Connection centerServerConnection;
	private Session centerServerSession;
	private Destination centerServerDestination;
	// 转发中心消息的监听器，持有到本地 broker 的连接
	private RemoteMessageListener remoteMessageListener;
	
	/**
	 * Both sessions use client acknowledgement without transactions, so a message counts as
	 * consumed only once the client acknowledges it.
	 */
	private int  ackMode = Session.CLIENT_ACKNOWLEDGE;
	private boolean transacted = false;
	
	/**
	 * True only between a connect in which both consumers registered and the next disConnect.
	 */
	private boolean constate;
	
	
	/**
	 * Copied once when the instance is created, so changing MessageProperties afterwards has no
	 * effect on this instance.
	 */
	private String isConnectCenter=MessageProperties.getIsConnectCenter();
	
	
	private MessageLogWriter messageLogWriter;
	
	public MessageLogWriter getMessageLogWriter() {
		return messageLogWriter;
	}

	private void setConstate(boolean state){
		constate=state;
	}
	@Override
	public  boolean getConstate(){
		return constate;
	}
	
	public void setMessageLogWriter(MessageLogWriter messageLogWriter) {
		this.messageLogWriter = messageLogWriter;
	}

	public void connect() {
		if(isConnectCenter!=null && isConnectCenter.equals("false")){
			return ;
		}
		
		// If the center side fails after the local side succeeded, the catch below closes the
		// local side too, and constate ends up false.
		try {
			setSendQueueListener();
			registCenterServerMOMListener();
			
			log.info("connect to RemoteBroker " + MessageProperties.getRemoteBrokerURL());
			setConstate(true);
		} catch (Exception e) {
			System.out.println("info ------------Exception in RemoteBrokerConnect");
			e.printStackTrace();
			//发生异常 意味着本地MOM或者中心端有异常，尝试关闭
			disConnect();
		}
	}

	public void disConnect() {
		// Each close has its own try, so a failure on one resource does not stop the others from
		// closing.
		try {
			if (slowBrokerSendSession != null)
				slowBrokerSendSession.close();

		} catch (Exception e) {
			log.info("关闭slowBrokerSendSession出错");
		}

		try {
			if (slowBrokerSendConnection != null)
				slowBrokerSendConnection.close();

		} catch (Exception e) {
			log.info("关闭slowBrokerSendConnection出错");
		}

		try {
			if (centerServerSession != null)
				centerServerSession.close();
		} catch (Exception e) {
			log.info("关闭centerServerSession出错");
		}

		try {
			if (centerServerConnection != null)
				centerServerConnection.close();
		} catch (Exception e) {
			log.info("关闭centerServerConnection出错"+e);
		} finally {
			// Runs whether or not the last close threw, so the state always reads disconnected
			// once this method has run.
			setConstate(false);
		}

		// 每次重连都新建监听器，旧监听器的本地连接在此关闭
		if (remoteMessageListener != null)
			remoteMessageListener.disconnect();

		// The fields still hold the closed objects. A later isValidCenterCon call therefore fails
		// its probe and returns false instead of reporting that no connection exists.
		log.info("disconnect from RemoteBroker");
		
	}

	@Override
	public void reConnect() throws JMSException {
		if(isConnectCenter!=null && isConnectCenter.equals("false")){
			return ;
		}
		// Closing first stops the old consumers before new ones are registered on the same queues.
		disConnect();
		connect();
	}

	/**
	 * 注册本地发送监听MOM队列
	 * 
	 * @throws JMSException
	 */
	private void setSendQueueListener() throws JMSException {
		AbstractNodeMessageListener messageListener = new SendQueueListener(
				messageLogWriter);
		ActiveMQConnectionFactory connectionFactory = null;
		connectionFactory = new ActiveMQConnectionFactory(
				MessageConstants.SLOW_BROKER_URL);
		slowBrokerSendConnection = connectionFactory.createConnection();
		// The connection is started before the consumer exists, so delivery begins as soon as the
		// listener is attached.
		slowBrokerSendConnection.start();
		slowBrokerSendSession = slowBrokerSendConnection.createSession(
				transacted, ackMode);
		slowBrokerSendDestination = slowBrokerSendSession
				.createQueue("node_send_queue");
		MessageConsumer consumer = slowBrokerSendSession
				.createConsumer(slowBrokerSendDestination);
		consumer.setMessageListener(messageListener);
		log.info("setSendQueueListener success.");
	}

	/**
	 * 注册中心端信息监听MOM队列
	 * 
	 * @throws JMSException
	 */
	private void registCenterServerMOMListener() throws JMSException {
		RemoteMessageListener messageListener = new RemoteMessageListener(
				messageLogWriter);
		// Kept in a field so the next disConnect can call its disconnect.
		remoteMessageListener = messageListener;
		ActiveMQConnectionFactory connectionFactory = null;
		connectionFactory = new ActiveMQConnectionFactory(
				MessageProperties.getRemoteBrokerURL());
		centerServerConnection = connectionFactory.createConnection();
		centerServerConnection.start();
		centerServerSession = centerServerConnection.createSession(transacted,
				ackMode);
		// The queue name comes from the certificate. A null certificate throws here, and connect
		// catches that and runs disConnect.
		centerServerDestination = centerServerSession
				.createQueue(passsynCertificate.getPasssynNumber());
		MessageConsumer consumer = centerServerSession
				.createConsumer(centerServerDestination);
		consumer.setMessageListener(messageListener);

		log.info("registCenterServerMOMListener success 成功重新监听中心消息");
	}

	@Override
	public boolean isValidCenterCon() {
		try {
			if (centerServerConnection == null) {
				log.info("与中心无连接");
				return false;
			}
			// Probes each connection by opening and closing a throwaway session.
			// createBytesMessage fails if the stored session is already closed.
			Session session =  centerServerConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			session.close();
			centerServerSession.createBytesMessage();

			// If the center connection exists but the local one is null, this throws
			// NullPointerException, which is also reported as false.
			Session localsession =  slowBrokerSendConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			localsession.close();
			slowBrokerSendSession.createBytesMessage();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			log.info("发送队列或与中心的连接异常",e);
			return false;
		}

	}

	private PasssynCertificate passsynCertificate;

	public PasssynCertificate getPasssynCertificate() {
		return passsynCertificate;
	}

	public void setPasssynCertificate(PasssynCertificate passsynCertificate) {
		this.passsynCertificate = passsynCertificate;
	}
	
	

}
