/*
 * Base for JMS message listeners that gives each subclass a Commons Logging log named after the
 * runtime subclass rather than this abstract class.
 */
package com.briraria.passsyn.common.message.jms;

import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 这里实现消息监听器
 */


public abstract class AbstractMessageListener implements MessageListener {
	protected Log log = LogFactory.getLog(this.getClass());

}
