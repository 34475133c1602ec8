/*
 * Thread that, when the local-connection setting allows, starts two listener threads: one on the
 * slow broker's node_prereceive_queue and one on the fast broker's node_presend_queue. The
 * certificate, log writer and command tools must be set before start. The listeners capture them
 * when they are built, and run reads the certificate after that.
 */
package com.briraria.xflow.message.node.processor;

import com.briraria.passsyn.common.message.MessageConstants;
import com.briraria.passsyn.common.message.jms.MessageListenerThread;
import com.briraria.passsyn.common.util.SystemCommandTools;
import com.briraria.security.passsyncert.PasssynCertificate;
import com.briraria.xflow.message.node.MessageProperties;
import com.briraria.xflow.message.node.processor.listener.AbstractNodeMessageListener;
import com.briraria.xflow.message.node.processor.listener.PreInceptMessageListener;
import com.briraria.xflow.message.node.processor.listener.PreSendQueueListener;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriter;

import javax.jms.JMSException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageProcessor extends Thread {

	private Log log = LogFactory.getLog(this.getClass());

	private PasssynCertificate passsynCertificate;
	private SystemCommandTools systemCommandTools;
	

	private MessageLogWriter messageLogWriter;

	private long checkTime = 120000L;
	private long agconTime = 1000L;

	public MessageLogWriter getMessageLogWriter() {
		return messageLogWriter;
	}

	public void setSystemCommandTools(SystemCommandTools systemCommandTools) {
        this.systemCommandTools = systemCommandTools;
    }

    public void setMessageLogWriter(MessageLogWriter messageLogWriter) {
		this.messageLogWriter = messageLogWriter;
	}

	public PasssynCertificate getPasssynCertificate() {
		return passsynCertificate;
	}

	public void setPasssynCertificate(PasssynCertificate passsynCertificate) {
		this.passsynCertificate = passsynCertificate;
	}

	/*
	 * 设置线程的启动内容
	 */

	public void run() {
		// Logging comes after the listener threads are launched, so a null certificate fails here
		// without stopping them.
		startMessageProcessor();
		log.info("\tPasssynNumber: " + passsynCertificate.getPasssynNumber()
				+ "\n" + "\tPasssynName: " + passsynCertificate.getPasssynName());
	}

	/*
	 * 启动程序
	 */

	private boolean isConnectLocal=MessageProperties.getIsConnectLocal();
	
	/**
	 * Registers the slow-broker listener first. A JMSException from it, including one from
	 * PreInceptMessageListener opening its fast-broker connection, skips the second listener and
	 * is only logged.
	 */
	private void startMessageProcessor() {
		//如果“是否启动本地连接”为false，则直接退出该方法
		if(isConnectLocal==false){
			return;
		}
		boolean started= false;
		try {
			setSlowBrokerPreReceiveListener();
			setFastBrokerPresendListener();
			started= true;
		} catch (JMSException e) {
			e.printStackTrace();
			log.info("info -------- Exception in MessageProcessor");
			started= false;
		}
	}

	/**
	 * PreInceptMessageListener connects to the fast broker in its constructor, so this can throw
	 * before any thread starts; it consumes node_prereceive_queue and forwards messages to the
	 * fast broker.
	 */
	private void setSlowBrokerPreReceiveListener() throws JMSException {
		PreInceptMessageListener permessageListener = new PreInceptMessageListener(
				this.messageLogWriter);
		permessageListener.setSystemCommandTools(systemCommandTools);
		AbstractNodeMessageListener messageListener = permessageListener;

		MessageListenerThread messageListenerThread = new MessageListenerThread(
				null, null, MessageConstants.SLOW_BROKER_URL,
				"node_prereceive_queue", messageListener);
		// Thread names match the listener classes, so they can be told apart in thread dumps and
		// logs.
		messageListenerThread.setName("PreInceptMessageListener");

		messageListenerThread.start();
		
	}

	/**
	 * PreSendQueueListener receives the certificate and the log writer; its thread consumes
	 * node_presend_queue on the fast broker.
	 */
	private void setFastBrokerPresendListener() throws JMSException {
		AbstractNodeMessageListener messageListener = new PreSendQueueListener(
				this.passsynCertificate, this.messageLogWriter);

		MessageListenerThread messageListenerThread = new MessageListenerThread(
				null, null, MessageConstants.FAST_BROKER_URL,
				"node_presend_queue", messageListener);
		messageListenerThread.setName("PreSendQueueListener");

		messageListenerThread.start();
	}
}
