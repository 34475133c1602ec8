package com.briraria.passsyn.common.message.tools;

import com.briraria.passsyn.common.message.exception.MessagingException;
import com.briraria.passsyn.common.message.tools.impl.MessagingAgentImpl;
import com.briraria.xflow.message.node.MessageProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * 这个主要是产生MessagingAgent的工厂
 */


public class MessagingAgentFactory {
	 private boolean isWantToConnect = MessageProperties.getIsConnectLocal();
	    /**
	     * one consumer can be has many senders.
	     */
	    private Destination destination;
	    
	    /**
	     * communication bus clients store.
	     */
	    private static Map<String,Object> agents = new HashMap<String,Object>();
	    
	    private static MessagingAgentFactory instance;

	    /**
	     * @param destination
	     */
	    private MessagingAgentFactory(Destination destination) {
	        this.destination = destination;
	    }
	    /**
	     * This method is used to get Instance of MessagingAgentFactory.
	     * @param destination, is the local address of communication bus.
	     * @return MessagingAgentFactory, it is a singleton.
	     */
	    public static MessagingAgentFactory getInstance(Destination destination) {
	            if (null == instance)
            	{
	                instance = new MessagingAgentFactory(destination);
            	}
	        return instance;
	    }
	    

	    /**
	     * This method is used to get Instance of MessagingAgent.
	     * @param userInfo is Username or Group name.
	     * @return MessagingAgent, use MessagingAgent can communicate with other clients.
	     */
	    public synchronized MessagingAgent getMessagingAgent(UserInfo userInfo) {
            for (String key : agents.keySet())
            {
	            if (key.equals(userInfo.getUserId()))
                {
	                return (MessagingAgent)agents.get(userInfo.getUserId());
                }
            }
	        
            MessagingAgent agent = new MessagingAgentImpl(destination, userInfo);

			try 
            {
				// only connect and cache the agent when connecting is enabled
				if (isWantToConnect == false)
					return agent;
				agent.connect();
				System.out.println("agent connect");
            } 
            catch (MessagingException e) 
            {
				e.printStackTrace();
			}
			

	        agents.put(userInfo.getUserId(), agent);
	        return agent;
	    }

}
