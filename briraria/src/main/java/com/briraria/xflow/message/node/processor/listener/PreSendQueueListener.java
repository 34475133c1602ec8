/*
 * Routes each outgoing message from the queue it listens on: a non-message is acknowledged and
 * dropped, otherwise the recipient list decides between node_send_queue and node_receive_queue.
 * Both queues are reached through the single fast-broker session opened in the constructor, and
 * reConnect reopens it whenever isValidCon fails. The sender fields are overwritten and a SENDING
 * log entry is written before the send. The received message is acknowledged only after the send
 * returns; any exception skips the acknowledgement and is only logged.
 */
package com.briraria.xflow.message.node.processor.listener;

import com.briraria.passsyn.common.message.MessageConstants;
import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.tools.PTMessageTool;
import com.briraria.security.passsyncert.PasssynCertificate;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriter;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Takes messages bound for this node's outbox, stamps them with this node's passsyn number and
 * name, logs them as SENDING, and forwards them to "node_send_queue" when they have any recipient
 * other than this node; a message for this node alone goes to "node_receive_queue".
 */
public class PreSendQueueListener extends AbstractNodeMessageListener {
	private Connection slowBrokerConnection;
	private Connection fastBrokerConnection;
	private Session slowBrokerSession;
	private Session fastBrokerSession;
	
	private PasssynCertificate passsynCertificate;
	
	public PreSendQueueListener(PasssynCertificate passsynCertificate,MessageLogWriter messageLogWriter) throws JMSException {
		super(messageLogWriter);
		this.passsynCertificate = passsynCertificate;
		
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(MessageConstants.FAST_BROKER_URL);
		fastBrokerConnection = connectionFactory.createConnection();
		// The client ID is fixed to the class name, so reConnect must close the old connection
		// before a new one can claim the same ID on the broker.
		fastBrokerConnection.setClientID(this.getClass().getSimpleName());
		fastBrokerConnection.start();
		// Non-transacted, so each send on this session goes out at once with no commit step.
		fastBrokerSession = fastBrokerConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
	}
	
	@Override
	public void onMessage(Message message) {
		try {
			System.out.println("onMessage in "+this.getClass().getName());
			/* 判断接收到的是否为有效的消息 */
			if (!PTMessageTool.isPTMessage(message)) {
				System.out.println("invalidate jms message,skiped.");
				message.acknowledge();
				return;
			}
			
			// The connection is probed before every message; if the rebuild also fails, the next
			// createQueue throws on the closed session and the message is left unacknowledged.
			if (!isValidCon()) {
				reConnect();
			}
			
			Destination receiveQueueDestination = fastBrokerSession.createQueue("node_receive_queue");
			MessageProducer fastBrokerReceiveProducer = fastBrokerSession.createProducer(receiveQueueDestination);

			/*发送消息*/
			slowBrokerSession = fastBrokerSession;
			Destination sendQueueDestination = slowBrokerSession.createQueue("node_send_queue");
			MessageProducer slowBrokerPreSendProducer = slowBrokerSession.createProducer(sendQueueDestination);

				PTMessage ptMessage = PTMessageTool.createPTMessageFrom((ObjectMessage) message);
				
				boolean sendSelf = false;
				boolean sendOut = false;
				String[] toAry = ptMessage.getToAry();
				// With this node's number A: {A} sets only sendSelf and goes to the local queue.
				// {A,B} sets both flags, and sendOut wins below, so A's copy comes back through
				// the centre. {B} or an empty array sets sendOut, and a null list counts as this
				// node only.
				if (toAry!=null) {
					for(String to:toAry){
						if (to.equals(passsynCertificate.getPasssynNumber())) {
							sendSelf = true;
							break;
						}
					}
					
					if (!sendSelf || (sendSelf&&toAry.length>1)) {
						sendOut = true;
					}
				} else {
					sendSelf = true;
				}


				// From and fromName are set before logging, so the SENDING record shows this node
				// as sender whichever branch follows.
				ptMessage.setFrom(passsynCertificate.getPasssynNumber());
				ptMessage.setFromName(passsynCertificate.getPasssynName());
				messageLogWriter.writeLog(ptMessage,MessageLogWriter.MessageLogStatus.SENDING);
				
				if (sendOut) {
					ptMessage.setFrom(passsynCertificate.getPasssynNumber());
					ObjectMessage objectMessage =  slowBrokerSession.createObjectMessage();
					PTMessageTool.fillJMSMessage(ptMessage, objectMessage);
					// Sender and recipient are also set as JMS string properties, which brokers
					// can match with message selectors.
					objectMessage.setStringProperty("briraria_msg_from", passsynCertificate.getPasssynNumber());
					objectMessage.setStringProperty("briraria_msg_to", ptMessage.getTo());
					slowBrokerPreSendProducer.send(objectMessage);					
				} else {
					// 不发出的只有发给本节点的：直接放入本节点的接收队列（同时发给别的节点时由中心送回）
					ObjectMessage objectMessage =  fastBrokerSession.createObjectMessage();
					PTMessageTool.fillJMSMessage(ptMessage, objectMessage);
					fastBrokerReceiveProducer.send(objectMessage);
				}

			
			message.acknowledge();
			// 每条消息的生产者用完即关
			fastBrokerReceiveProducer.close();
			slowBrokerPreSendProducer.close();
	
		} catch (Exception e) {
			e.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("exception", e);
			}
		}
	}
	
	/**
	 * Closes everything through disConnect, then repeats the constructor's setup; failures are
	 * printed and swallowed, leaving the fields pointing at closed or partly built objects.
	 */
	private void reConnect(){
		try{
			disConnect();
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(MessageConstants.FAST_BROKER_URL);
			fastBrokerConnection = connectionFactory.createConnection();
			fastBrokerConnection.setClientID(this.getClass().getSimpleName());
			fastBrokerConnection.start();
			fastBrokerSession = fastBrokerConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		}
		catch(Exception e){
			System.out.println("PreSendQueuListener连接失败");
			e.printStackTrace();
		}

	}

	/**
	 * The connection counts as valid only if it can still open and close a throwaway session and
	 * the current session can still create a message; any exception counts as invalid.
	 */
	private boolean isValidCon() {
		try{
			Session testsession=fastBrokerConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			testsession.close();
			fastBrokerSession.createBytesMessage();
			return true;
		}
		catch(Exception e){
			return false;			
		}
	}

	/**
	 * Ceiling division: a length of 10 with a split size of 4 gives 2 with remainder 2, so 3
	 * packages; a split size of 0 throws ArithmeticException.
	 */
	private int calcPackageNumber(long fileLength, int fileSplitSize) {
		int packageNumber = (int)(fileLength/fileSplitSize);
		if (fileLength%fileSplitSize>0) {
			packageNumber++;
		}
		return packageNumber;
	}

	
	/**
	 * Each close has its own try, so one failure does not stop the rest; under JMS, closing an
	 * already closed session is a no-op, which matters because slowBrokerSession can be the same
	 * object as fastBrokerSession.
	 */
	private void disConnect() {
		try {
			if (slowBrokerSession!=null) {
				slowBrokerSession.close();
			}
		} catch (JMSException e) {
		}
		
		
		try {
			if (slowBrokerConnection!=null) {
				slowBrokerConnection.close();
			}
		} catch (JMSException e) {
		}
		
		
		try {
			if (fastBrokerSession!=null) {
				fastBrokerSession.close();
			}
		} catch (JMSException e) {
		}
		
		
		try {
			if (fastBrokerConnection!=null) {
				fastBrokerConnection.close();
			}
			
		} catch (JMSException e) {
		}		
	}

}
