/*
 * Runs as an endless background thread that checks whether the center broker can be reached. On
 * each pass it gets a connection, creating one on first use or replacing one that fails the probe,
 * then probes it again and writes 1 or -1 into ConnectionStatus.currentStatus. Any exception also
 * writes -1, and passes are spaced checkTime apart. The probe only opens and closes a session, so
 * it tests the link without sending anything.
 */
package com.briraria.xflow.message.node.monitor.connection;

import com.briraria.xflow.message.node.MessageProperties;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MQConnectionLister extends Thread {
	private boolean running = false;
	private Connection connection;
	private Session session;
	
	//检测是否与中心通讯的时间
	private long limitTime = 2000 ;
	
	//与中心通讯的时间间隔内，可访问的时间
	private long checkTime = 2000 ;
	
	//发送消息 认为中心通讯异常后，等待再通讯的时间
	private long sleepTime = 30000;
	
	//发送消息 每次重新连接的时间间隔
	private long againConTime = 2000 ;

	/** 中心队列名 */
	private String queueName ;

	public MQConnectionLister(String queueName,long limitTime ,long checkTime, long sleepTime, long againConTime) {
		
		this.queueName = queueName;
		this.limitTime = limitTime ;
		this.checkTime = checkTime ;
		this.sleepTime = sleepTime;
		this.againConTime = againConTime;
	}

	/**
	 * The loop has no exit, and an interrupt only ends the current sleep early before the next
	 * pass begins.
	 */
	@Override
	public void run() {
		
		while (true) {
			
			try {

				connection = getConnection();

				if ( isValidConnect() ) {
		
					ConnectionStatus.currentStatus = 1 ;
					
		
				} else {
		
					/**认为与中心通讯有异常,进行重新连接*/
					ConnectionStatus.currentStatus = -1;
		
				}
				
			} catch (Exception e) {
				
				/**认为与中心通讯有异常*/
				ConnectionStatus.currentStatus = -1;

			}
			
			try {
				// With the value ConnectionMonitorImpl passes in, the default concheckTime of
				// 60000 gives one probe a minute.
				Thread.sleep(checkTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 获得连接
	 * @return
	 * @throws Exception 
	 */
	public Connection getConnection() throws Exception {

		if (connection == null) {
			
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory( getRemoteBrokerURLForMonitor() );
			
			connection = connectionFactory.createConnection();
			connection.start();
			
		} else {

			// If creating the replacement throws, the field still holds the closed connection, so
			// the next pass fails the probe and tries again.
			if ( !isValidConnect() ) {

				try{
					connection.close();
				}catch(Exception e){
					
				}
				
				ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory( getRemoteBrokerURLForMonitor() );
				connection = connectionFactory.createConnection();
				connection.start();

			}
		}

		return connection;

	}
	
	
	public String getRemoteBrokerURLForMonitor(){
		
		return "tcp" + 
				     "://" +
					 MessageProperties.getRemoteBrokerHost() +
					 ":" +
					 MessageProperties.getRemoteBrokerPort();
		
	}

	/**            
	  *   用于判断与中心的连接是否有效      
	  * @return true 有效 false 无效           
	  */
	public boolean isValidConnect() {
		
		//判断Connection是否有效
		if( connection == null ){
			return false ;
		}else{
			
			try{
				
				Session localSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
				
				localSession.close();
				
				return true ;
			}catch(Exception e){
				return false ;
			}
			
		}
	
	}
	
}
