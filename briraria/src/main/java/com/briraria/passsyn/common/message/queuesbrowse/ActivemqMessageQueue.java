/*
 * Holds a one-time snapshot of one queue's consumer count and size, filled by init through this
 * object's own ActivemqClient. Any failure in init leaves both counts at zero, whether the broker
 * cannot be reached or no queue has the name. destory releases that client's JMX facade.
 */
package com.briraria.passsyn.common.message.queuesbrowse;

import org.apache.activemq.broker.jmx.QueueViewMBean;

/**
 * 最终监容，实现队列的明细能与下面服务对接
 */

public class ActivemqMessageQueue {

	// 队列名字
	private String queueName;
	// 队列的一些信息
	private QueueViewMBean queueViewMBean;// 操作队列视图
	// 队列中的消费者数量
	private long consumerCount;
	// 队列中的容量
	private long queueSize;
	// 客户端
	private ActivemqClient activemqClient = new ActivemqClient();

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getQueueName() {
		return queueName;
	}

	public QueueViewMBean getQueueViewMBean() {
		return queueViewMBean;
	}

	public void setQueueViewMBean(QueueViewMBean queueViewMBean) {
		this.queueViewMBean = queueViewMBean;
	}

	public void setConsumerCount(long consumerCount) {
		this.consumerCount = consumerCount;
	}

	public long getConsumerCount() {
		return consumerCount;
	}

	public void setQueueSize(long queueSize) {
		this.queueSize = queueSize;
	}

	public long getQueueSize() {
		return queueSize;
	}

	/**
	 * 初始化
	 * @param queueName
	 */
	public void init(String queueName) {

		try {
			activemqClient.init();
			this.setQueueName(queueName);
			// Stores null when no queue has this name; the next line then throws, and the catch
			// zeroes the counts.
			this.setQueueViewMBean(activemqClient.getQueueView(queueName));
			this.setConsumerCount(queueViewMBean.getConsumerCount());
			this.setQueueSize(queueViewMBean.getQueueSize());
		} catch (Exception e) {
			// The explicit reset matters on a repeated init, because counts from an earlier
			// successful call would otherwise remain. If activemqClient.init fails, queueName also
			// keeps its previous value.
			this.setConsumerCount(0);
			this.setQueueSize(0);
		}
	}
	/**
	 * 销毁
	 */
	public void destory() {
		activemqClient.destory();
	}

}
