/*
 * Watches connection status in the background and, after a drop, waits for the link to return and
 * then asks the remote broker controller to reconnect. run polls the monitor once per configured
 * interval; a status of -1 hands control to reSendQueueMessage, which polls until the status is 1
 * and then calls reSend. The overridden start does not run this object; it spawns a new instance
 * that shares only the monitor and the controller.
 */
package com.briraria.xflow.message.node.monitor.queue;

import com.briraria.xflow.message.node.MessageProperties;
import com.briraria.xflow.message.node.interfaces.ConnectionMonitor;
import com.briraria.xflow.message.node.interfaces.RemoteBrokerConnectControllor;

import javax.jms.JMSException;

/*
 * 功能描述：对于按照指定队列的进行监控，如果发生得到异常，重发监控队列当中的消息
 */
public class ReSendQueueMessage extends Thread {

	private ConnectionMonitor connectionMonitor;
	private RemoteBrokerConnectControllor remoteBrokerConnectControllor;

	public RemoteBrokerConnectControllor getRemoteBrokerConnectControllor() {
		return remoteBrokerConnectControllor;
	}

	public void setRemoteBrokerConnectControllor(
			RemoteBrokerConnectControllor remoteBrokerConnectControllor) {
		this.remoteBrokerConnectControllor = remoteBrokerConnectControllor;
	}

	/**
	 * Last status read from the monitor; the code treats -1 as disconnected and 1 as connected.
	 */
	private int conStatus = -1;
	// 定义需要监控的消息队列名称
	private String queueName;
	// 定义需要操作的url
	private String url;

	public ConnectionMonitor getConnectionMonitor() {
		return connectionMonitor;
	}

	public void setConnectionMonitor(ConnectionMonitor connectionMonitor) {
		this.connectionMonitor = connectionMonitor;
	}

	public ReSendQueueMessage() {

	}

	public ReSendQueueMessage(String queueName, String url) {
		this.queueName = queueName;
		this.url = url;
	}

	/**
	 * Without a monitor the loop only sleeps; each check follows a sleep, so the first one comes
	 * one interval after the thread starts.
	 */
	public void run() {
		conStatus = -1;
		while (true) {
			try {
				Thread.sleep(MessageProperties.getConcheckTime());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 判断网络是否连接正常
			if (connectionMonitor != null) {
				conStatus = connectionMonitor.getConnectionStatus();
				if (conStatus == -1) {
					System.out.println("无连接，准备重发");
					
					reSendQueueMessage(queueName,url);
				}
			}
		}
	}

	public void reSendQueueMessage(String queueName, String url) {
		while(true){
			System.out.println("断网后，网络连接状态为:"+connectionMonitor.getConnectionStatus());
			conStatus = connectionMonitor.getConnectionStatus();
			if (conStatus==1) {
				System.out.println("已连接上，准备重启动");
				reSend(queueName, url);
				return ;
			}
			
			try {
				Thread.sleep(MessageProperties.getConcheckTime());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void reSend(String queueName, String url) {
		QueuePendingMessage queueMessage = new QueuePendingMessage(url);
		// Both branches call reConnect, so reconnection happens whether or not the queue is empty;
		// a null queue name skips the count.
		if (queueName != null && queueMessage.getQueuePendCount(queueName) == 0) {
			// 调用重启发送的接口
			try {
				remoteBrokerConnectControllor.reConnect();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
		else {
			// 调用重启发送的接口
			try {
				remoteBrokerConnectControllor.reConnect();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
		queueMessage.destory();// 关闭查看队列用的连接
		System.out.println("重连成功");
	}
	private String isConnectCenter = MessageProperties.getIsConnectCenter();
			
	/**
	 * Returns at once when the center setting is exactly "false"; otherwise it blocks the caller
	 * for two seconds. The spawned copy gets no queue name or url, so its reSend browses the
	 * default local broker and skips the count.
	 */
	public void start(){
		if(isConnectCenter!=null&& isConnectCenter.equals("false")){
			return;
		}
		try {
			Thread.currentThread().sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ReSendQueueMessage re= new ReSendQueueMessage();
		re.setConnectionMonitor(connectionMonitor);
		re.setRemoteBrokerConnectControllor(remoteBrokerConnectControllor);
		new Thread(re).start();
	}
}
