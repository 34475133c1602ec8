/*
 * 替代件（stubs）：代替中心的 RMI 服务 SystemCommand。服务端时间取本机时间，队列的消费者数和消息数取中心自己的 broker；
 * 证书验证是许可检查，替身一律拒绝，没有任何设置能改变。
 */
package com.briraria.passsyn.server.command;

import com.briraria.passsyn.server.command.interfaces.SystemCommand;

import java.util.Date;
import java.util.Map;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQQueue;

public class SystemCommandImpl implements SystemCommand {

	private final BrokerService broker;

	public SystemCommandImpl(BrokerService broker) {
		this.broker = broker;
	}

	public Date getServerDate() {
		return new Date();
	}

	public boolean isVaildCertificate(Map<String, String> params) {
		System.out.println("中心替身：拒绝证书 " + params);
		return false;
	}

	public long getConsumerCount(String queueName) {
		Destination queue = queue(queueName);
		return queue == null ? 0 : queue.getDestinationStatistics().getConsumers().getCount();
	}

	public long getQueueSize(String queueName) {
		Destination queue = queue(queueName);
		return queue == null ? 0 : queue.getDestinationStatistics().getMessages().getCount();
	}

	/** 不存在的队列不新建 */
	private Destination queue(String queueName) {
		return broker.getRegionBroker().getDestinationMap().get(new ActiveMQQueue(queueName));
	}
}
