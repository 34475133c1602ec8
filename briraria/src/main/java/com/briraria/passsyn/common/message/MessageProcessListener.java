/*
 * Wraps a delegate MessageListener and sends an acknowledgement back to the sender of each message
 * it handles. onMessage stamps the receive time, passes the message to the delegate and logs it as
 * received. It then rewrites that same PTMessage in place into an ack: category ack, body removed,
 * sender and recipient swapped, and this node's certificate identity as the new sender. The ack
 * goes onto the send queue through one broker connection and session, created lazily and reused
 * across calls. A failed send closes them and retries. The delegate and the log writer must be
 * injected before the first onMessage.
 */
package com.briraria.passsyn.common.message;

import com.briraria.passsyn.common.util.RMITimeUtils;
import com.briraria.passsyn.common.util.SystemCommandTools;
import com.briraria.security.passsyncert.PasssynCertificate;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriter;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageProcessListener implements MessageListener {
	private Log log = LogFactory.getLog(getClass());
    /**
     * Both are null until the first send; createConnect replaces them, and closeConnect closes
     * them without clearing the fields.
     */
    private Connection fastBrokerConnection;
    private Session brokerSession;
//	消息证书
    private PasssynCertificate passsynCertificate;
	private SystemCommandTools systemCommandTools;	
	private MessageListener messageListener;
	private MessageLogWriter messageLogWriter;
	
	public PasssynCertificate getPasssynCertificate() {
		return passsynCertificate;
	}

	public void setPasssynCertificate(PasssynCertificate passsynCertificate) {
		this.passsynCertificate = passsynCertificate;
	}

	public void setSystemCommandTools(SystemCommandTools systemCommandTools) {
		this.systemCommandTools = systemCommandTools;
	} 
	
	public SystemCommandTools getSystemCommandTools(){
		return this.systemCommandTools;
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}
	
	public MessageListener getMessageListener() {
		return messageListener;
	}

	public void setMessageLogWriter(MessageLogWriter messageLogWriter) {
		this.messageLogWriter = messageLogWriter;
	}
	
	public MessageLogWriter getMessageLogWriter() {
		return messageLogWriter;
	}
	
    @Override
    public void onMessage(PTMessage message) {
    	// 设置接收时间
    	message.setReceiveTime(RMITimeUtils.getRmiOrLocTime(this.systemCommandTools));
        //消息处理
        try{
            // A null delegate fails inside messageProcess, and that failure is rethrown as a
            // RuntimeException like any other delegate failure.
            messageProcess(message,messageListener);
        }catch(Exception e){
            e.printStackTrace();
            // 处理失败：不记已接收、不回执，交调用者不确认该消息
            throw new RuntimeException(e);
        }
        
        // This runs before messageReceipt because messageReceipt rewrites this same object into an
        // ack, changing its to, from, category and content.
        messageLogWriter.writeLog(message, MessageLogWriter.MessageLogStatus.RECEIVED);
        
        //若是回执消息则不进行二次回执了
        if(!isResponsion(message)){
        	//回执消息流转到本地则也不进行二次回执了
        	if(!isLocalMessage(message)){
        		// Receipt failures are swallowed, so onMessage still returns normally when no ack
        		// could be sent.
        		messageReceipt(message);
        	}
        }
    }

    /**
     * Makes one attempt plus at most three retries, each after closing the connection and sleeping
     * 1 s, so the worst case adds about 3 s of sleep. Returns on the first success and gives up
     * silently after the last failure.
     */
    private void messageReceipt(PTMessage ptMessage){
    	try{
    		sendMessage(ptMessage);
    	}catch(Exception e){
    		log.info("第一次回执失败");
    		// 至多再试三次，不让监听线程卡死
    		for(int i=0; i<3; i++) {
    			try {
    				reSendMessage(ptMessage);
    				return;
    			}catch(Exception e1){
    				log.info("重复回执失败");
    			}
    		}
    	}
    }

    /**
     * Example: from=A, fromName=An, to=B, toName=Bn, with certificate number C and name Cn,
     * becomes to=A, toName=An, from=C, fromName=Cn. Without a certificate, from becomes B and
     * fromName becomes Bn.
     */
    private void responsionDispose(PTMessage ptMessage){
        // 已改成回执的（重发时）不再对调收发方
        if(isResponsion(ptMessage)){
            return ;
        }

        ptMessage.setCategory(PTMessage.MESSAGE_CATEGORY_ACK);
        // The ack carries headers only.
        ptMessage.setContentBytes(null);
        
        String tmp = null;
        // 回执的发送者名是本节点名；没有证书时用原消息的 toName
        String name = ptMessage.getToName();
		if(this.passsynCertificate != null) {
        	try{
        		tmp = this.passsynCertificate.getPasssynNumber();
        		name = this.passsynCertificate.getPasssynName();
        	}catch(Exception e) {
        		// If getPasssynNumber succeeded but getPasssynName threw, the number is discarded
        		// here and name keeps the original toName.
        		tmp = ptMessage.getTo();
        	}
        }else {
        	tmp = ptMessage.getTo();
        }
    	// To is set from the old from before from is overwritten; the reverse order would lose the
    	// original sender.
    	ptMessage.setTo(ptMessage.getFrom());
        ptMessage.setFrom(tmp);
        
        ptMessage.setToName(ptMessage.getFromName());
        ptMessage.setFromName(name);
        return ;
    }

    private void reSendMessage(PTMessage ptMessage)throws Exception{
        closeConnect();
        Thread.sleep(1000);
        sendMessage(ptMessage);
    }
    
    /**
     * Creates a new producer for each send and closes it afterwards, ignoring any close error.
     */
    private void sendMessage(PTMessage ptMessage)throws Exception{
		if(!isValidSession()){
			createConnect();
		}

    	Destination sendQueueDestination = brokerSession.createQueue(MessageConstants.NODE_SEND_QUEUE_SLOW);
		MessageProducer slowBrokerPreSendProducer = brokerSession.createProducer(sendQueueDestination);

		ObjectMessage ackMessage = brokerSession.createObjectMessage();
		// Converted before setObject so the ack form is what gets serialized. On a retry the
		// message is already an ack, so responsionDispose returns without swapping again.
		responsionDispose(ptMessage);
		// Category is also set as a JMS property, so consumers can select acks without
		// deserializing the body.
		ackMessage.setStringProperty(PTMessage.MESSAGE_PROP_CATEGORY, PTMessage.MESSAGE_CATEGORY_ACK);
		ackMessage.setObject(ptMessage);
		slowBrokerPreSendProducer.send(ackMessage);

		try{
			slowBrokerPreSendProducer.close();
		}catch (Exception e1) {
		
		}
        return ;
    }

    /**
     * A null message counts as an ack, so no receipt is attempted for it.
     */
    private boolean isResponsion(PTMessage message){
        if(message == null){
            return true;
        }
        String category = message.getCategory();
        if(category != null && category.equals(PTMessage.MESSAGE_CATEGORY_ACK)){//是回执消息
            return true;
        }
        return false;
    }
    
    private boolean isLocalMessage(PTMessage message) {
    	if(message == null) {
    		return false;
    	}

    	String from = message.getFrom();
    	String[] toAry = message.getToAry();
    	if(from == null) {
    		return false;
    	}
    	if(toAry == null) {
    		return false;
    	}
    	
    	// Compares exact strings with no trimming. from "N1" and to "N2,N1" gives true, but to
    	// "N2, N1" splits into " N1" and gives false.
    	for(int i=0; i<toAry.length; i++) {
    		String to = toAry[i];
    		if(to.equals(from)){
    			return true;
    		}
    	}
    	return false;
    }

    private void createConnect() throws Exception{

        // Reads FAST_BROKER_URL on every call, so a runtime reassignment takes effect at the next
        // reconnect.
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(MessageConstants.FAST_BROKER_URL);
        fastBrokerConnection = connectionFactory.createConnection();
        fastBrokerConnection.start();
        brokerSession = fastBrokerConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
    }

    private boolean isValidSession() {
    	try{
        	// Probes the connection with a throwaway session and the stored session with a
        	// message. Any exception, including the NullPointerException on the first call while
        	// the fields are still null, returns false and triggers createConnect.
        	Session localsession = fastBrokerConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
    		localsession.close();
    		brokerSession.createBytesMessage();
    		return true;
    	}catch(Exception e){
    		return false;
    	}
    }

    /**
     * The session is closed before its connection, and errors are ignored. The next isValidSession
     * then fails on the closed objects and forces a new connection.
     */
    private void closeConnect() {
		if(brokerSession != null){
	    	try{
	    		brokerSession.close();
	    	}catch(Exception e){
	    	}
		}
    	
		if(fastBrokerConnection != null){
			try{
				fastBrokerConnection.close();
		    }catch(Exception e){
		    }
		}
    }

    /**
     * Uses the listener passed in, which need not be the injected field.
     */
    public void messageProcess(PTMessage message, MessageListener messageListener){
        messageListener.onMessage(message);
        return;
    }
}
