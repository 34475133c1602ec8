/*
 * Defines sending a PTMessage and registering a listener for messages of a given category, with
 * both operations reporting failure as MessagingException.
 */
package com.briraria.xflow.message.node.tool;

import com.briraria.passsyn.common.message.MessageListener;
import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.exception.MessagingException;

public interface MessageTool {

	public void sendMessage(PTMessage message) throws MessagingException;

	public void registMessageListener(MessageListener messageListener, String category)
			throws MessagingException;

}
