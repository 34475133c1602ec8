/*
 * Lets callers read the center link state and its validity, and request a reconnect, which may
 * fail with JMSException.
 */
package com.briraria.xflow.message.node.interfaces;

import javax.jms.JMSException;

/**
 * 与中心 broker 的连接控制
 */
public interface RemoteBrokerConnectControllor {

	public boolean getConstate();

	public boolean isValidCenterCon();

	public void reConnect() throws JMSException;
}
