/*
 * Relays each message from the local send queue to the dispatcher queue on the remote broker named
 * by MessageProperties, then writes a SENDED log entry for every message whose category is not ack
 * and acknowledges it. The connection is opened lazily by getSession, which probes it and rebuilds
 * it on failure. If the first send fails, the message is retried every second without limit until
 * it goes through. Only a failure outside these sends, such as a null session after a failed
 * reconnect, ends processing and leaves the message unacknowledged.
 */
package com.briraria.xflow.message.node.processor.listener;

import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.tools.PTMessageTool;
import com.briraria.xflow.message.node.MessageProperties;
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
 * 
 * 监听发送队列
 * 将消息发送到中心
 * 
 * */
public class SendQueueListener extends AbstractNodeMessageListener {


	private Connection connection;

	 private Session session;
	
	/**
	 * No connection is opened here; the first getSession call creates it.
	 */
	public SendQueueListener(
			MessageLogWriter messageLogWriter) throws JMSException
			  {
		super(messageLogWriter);
	}
	
	private void createSession(){
		try {
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					MessageProperties.getRemoteBrokerURL());
			connection = connectionFactory.createConnection();
			connection.start();
			session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			log.info("成功新建发送的Session");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Beyond the null check, the connection must open and close a throwaway session and the
	 * current session must still create a message; a null session throws here and is reported as
	 * invalid.
	 */
	private boolean isValidSession(){
		Session localsession;
		try {
			if (connection==null) {
				log.info("发送队列与中心无连接");
				return false;
			}
			localsession = connection.createSession(false,
					Session.CLIENT_ACKNOWLEDGE);
			localsession.close();
			session.createBytesMessage();
			log.info("发送队列与中心连接正常");
			return true;
		} catch (Exception e) {
			log.info("发送队列与中心连接异常");
			return false;
		}
	}
	
	/**
	 * Every call probes the connection, so the two calls in onMessage may each rebuild it.
	 */
	public Session getSession(){
		if( session==null || (!isValidSession()) )
		{
			closeConnect();
			createSession();
		}		
		return session;
	}
	
	private void closeConnect(){

		try {
			if(session!=null)
			{
			session.close();
			}
		} catch (Exception e1) {
		log.info("无法关闭失效的Session");
		}
		
		try {
			if(connection!=null)
			{
			connection.close();
			}
		} catch (Exception e1) {
			log.info("无法关闭失效的连接");
		}
		
	}
	/* (non-Javadoc)
	 * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
	 */
	public  void onMessage(Message message) {
		try {
			Destination receiveQueueDestination = getSession().createQueue(
					"dispatcher");
			MessageProducer producer = getSession().createProducer(
					receiveQueueDestination);
			
		
		      try{
		    	  // The result is ignored; this call only logs the connection state.
		    	  isValidSession();
				producer.send(message);
				producer.close();
				  log.info("成功发送消息");
				}
		
		        // 捕捉异常，有异常时再重发消息
			  catch(Exception e1)	
			  {
				  log.error("第1次发送数据失败",e1);
          boolean sendexcu=false;
          int t=0;
          // The loop exits only through break after a successful send; each failure increments t,
          // so the logs number the attempts 2, 3 and onward.
          while(true)
          {
        	  
                  //===========再发送一次===============
                  isValidSession();
                  Thread.currentThread().sleep(1000);
                 try{
         	        receiveQueueDestination = getSession().createQueue("dispatcher");
         		MessageProducer producer1 = getSession().createProducer(
         					receiveQueueDestination);
         			producer1.send(message);
         			producer1.close();
         			
                  sendexcu =true;
                  log.info("第"+(t+2)+"次发送消息成功");
                  }
                  
                  // 捕捉异常，有异常时再重发消息
                  catch(Exception e2)
                  {
                  	sendexcu=false;
                  	log.error("第"+(t+2)+"次发送数据失败",e2);
                  	isValidSession();
                  	t++;
                  	continue;
                  }

                  if(!sendexcu)
                  {
                    log.info("丢弃消息");
                    throw e1;
                  }
                  break;

          }
				     }
			 
			PTMessage ptMessage = PTMessageTool.createPTMessageFrom((ObjectMessage)message);
			// Messages whose category is ack are forwarded but not logged.
			if(!"ack".equals(ptMessage.getCategory()))
			{
			messageLogWriter.writeLog(ptMessage, MessageLogWriter.MessageLogStatus.SENDED);
			}
			System.out.println("message in Slow broker has send to "+MessageProperties.getRemoteBrokerURL());
			message.acknowledge();
		} catch (Exception e) {
			e.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("exception", e);
			}
		}
	}

}
