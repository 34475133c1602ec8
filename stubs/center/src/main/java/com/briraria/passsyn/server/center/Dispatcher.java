/*
 * 替代件（stubs）：代替中心的消息分发。取队列 dispatcher 中的每条消息（节点发出的 PTMessage，回执也在内），
 * 按其 to（以逗号分隔的接收者编号）放到每个接收者的队列上。
 * PTMessage 类须在中心的类路径上（节点的 jar），ObjectMessage 才能读出。
 */
package com.briraria.passsyn.server.center;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.springframework.beans.BeanWrapperImpl;

public class Dispatcher implements MessageListener {

	private final Session session;
	private final MessageProducer producer;

	public Dispatcher(Session session) throws JMSException {
		this.session = session;
		this.producer = session.createProducer(null);
	}

	public void onMessage(Message message) {
		try {
			Object ptMessage = ((ObjectMessage) message).getObject();
			String to = (String) new BeanWrapperImpl(ptMessage).getPropertyValue("to");
			if (to != null) {
				for (String recipient : to.split(",")) {
					producer.send(session.createQueue(recipient), message);
				}
			}
			System.out.println("中心替身：分发消息 " + message.getJMSMessageID() + " 至 " + to);
			session.commit();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				session.rollback();
			} catch (JMSException e1) {
				e1.printStackTrace();
			}
		}
	}
}
