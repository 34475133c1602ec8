/*
 * Holds one lazily created MessagingAgent, connected to the default broker URL as user default,
 * and hands out its sender or registers listeners on it by category.
 */
package com.briraria.passsyn.common.utils;

import com.briraria.passsyn.common.message.MessageConstants;
import com.briraria.passsyn.common.message.MessageListener;
import com.briraria.passsyn.common.message.exception.MessagingException;
import com.briraria.passsyn.common.message.tools.Destination;
import com.briraria.passsyn.common.message.tools.MessagingAgent;
import com.briraria.passsyn.common.message.tools.MessagingAgentFactory;
import com.briraria.passsyn.common.message.tools.Sender;
import com.briraria.passsyn.common.message.tools.UserInfo;

import java.net.URISyntaxException;

public class MessageUtils {
	
	/**
	 * Shared by all callers of the static methods; set on the first getMessageingAgent call that
	 * gets a non-null agent.
	 */
	private static MessagingAgent messageAgent;

    public static Sender getMessageSender() {
    	// Returns null when the agent fails with a MessagingException, so callers must check the
    	// result.
    	Sender sender=null;
        try {
        	sender = getMessageingAgent().getSender();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return sender;
    }
    
    public static void registMessageListener(MessageListener listener,String category) throws MessagingException {
		getMessageingAgent().registerListener(listener,category);
	}

    private static MessagingAgent getMessageingAgent(){
		if(messageAgent==null){
			Destination destination=null;
			try {
				destination = new Destination(MessageConstants.DEFAULT_BROKER_URL, null);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			UserInfo userInfo = new UserInfo("default", "default");
	    	MessagingAgentFactory messagingAgentFactory = MessagingAgentFactory.getInstance(destination);
	    	messageAgent = messagingAgentFactory.getMessagingAgent(userInfo);
		}
		return messageAgent;
	}
}
