/*
 * Watchdog thread that checks the messaging agent's connection every two minutes and restores the
 * consumer. If the link is lost and no reconnect is under way, it calls reConnect and then
 * register. If the link is lost while another reconnect is flagged, it waits for the link and
 * re-registers. If the link is live while the flag is set, it only re-registers.
 */
package com.briraria.xflow.message.node.processor.listener;

import com.briraria.passsyn.common.message.MessageListener;
import com.briraria.passsyn.common.message.tools.MessagingAgent;
import com.briraria.xflow.message.node.MessageProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageReciveStateListener extends Thread {
	private Log log = LogFactory.getLog(this.getClass());	
	private MessagingAgent messagingAgent;
	private String queueName;
	private long checkTime = 3 * 40 * 1000;//120000
	private MessageListener messageListener;
	private String category;
	/**
	 * Static, so the flag is shared by every instance and marks a reconnect under way in any of
	 * them.
	 */
	private static boolean isReConnection = false;

	public void setMessagingAgent(MessagingAgent messagingAgent) {
		this.messagingAgent = messagingAgent;
	}

	public MessagingAgent getMessagingAgent() {
		return messagingAgent;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getQueueName() {
		return this.queueName;
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public MessageListener getMessageListener() {
		return this.messageListener;
	}

	public void SetCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return this.category;
	}
	/**
	 * Read at construction; when false, run returns at once and nothing is monitored.
	 */
	private boolean isMonitorConnect = MessageProperties.getIsMonitorLocalConnect();
	public void run() {
		if(isMonitorConnect==false){
			return;
		}
		while (true) {
			try {
				Thread.currentThread().sleep(checkTime);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (!(accountReciveState()) && !isReConnection) {
				log.info("消息消息者异常，重启中...");
				isReConnection = true;
				this.messagingAgent.reConnect();

				try {
					this.messagingAgent.register(messageListener, category);
					log.info("成功重启消息消息者");
					// Keeps the flag set for one more interval after registering, so other
					// instances re-register instead of reconnecting in the meantime.
					Thread.currentThread().sleep(checkTime);
					isReConnection = false;
				} catch (Exception e) {
					e.printStackTrace();
					isReConnection = false;
				}
				continue;
			}
			if (!(accountReciveState()) && (isReConnection)) {
				int i = 0;
				// Waits at most ten pauses of 500 ms, 5 s in all, for the link to return, then
				// re-registers whether or not it did.
				while (!(accountReciveState()) && i < 10) {
					try {
						Thread.currentThread().sleep(500);
						i++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					log.info("消息消息者异常，重注册中...");
					this.messagingAgent.register(messageListener, category);
					log.info("成功重注册消息消息者");
				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
			}
			if (accountReciveState() && isReConnection) {
				try {
					log.info("消息消息者异常，重注册中...");
					this.messagingAgent.register(messageListener, category);
					log.info("成功重注册消息消息者");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Each call asks the agent again, so the three conditions in run can see different states
	 * within one pass.
	 */
	private boolean accountReciveState() {
		return messagingAgent.isValidConnect();
	}

}
