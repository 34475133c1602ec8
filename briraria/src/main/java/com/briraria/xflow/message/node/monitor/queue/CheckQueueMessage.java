/*
 * Contract for inspecting a named queue: listing the messages still waiting in it and counting
 * them.
 */
package com.briraria.xflow.message.node.monitor.queue;

import java.util.List;

import javax.jms.Message;

/**
 * 功能描述：监控某个队列情况，提供队列中未发送消息的数目
 */
public  interface CheckQueueMessage {
	public  List<Message>getMessageList(String queue_name);
	public  int getQueuePendCount(String queue_name);
}
