package com.briraria.passsyn.common.message.tools;

import com.briraria.passsyn.common.message.MessageListener;
import com.briraria.passsyn.common.message.exception.MessagingException;

/**
 * 该接口是用来连接广播发送点和点对点的发送和接收以及监听
 */


public interface MessagingAgent {

	   /**
	    * This method is used to get Sender.
	    * @return Sender Object.
	    * @throws MessagingException, throw this exception when connection is invalid.
	    */
	   public Sender getSender() throws MessagingException;
	   /**
	    * This method is used to get Receiver of point-to-point.
	    * @param category, message category.
	    * @return Receiver Object.
	    * @throws MessagingException, throw this exception when connection is invalid.
	    */
	   public Receiver getReceiver(String category) throws MessagingException;
	   /**
	    * This method is used to connect to the message server.
	    */
	   public void connect() throws MessagingException;
	   /**
	    * This method is used to disconnect from the message server.
	    * @throws MessagingException, throw this exception when connection is invalid.
	    */
	   public void disconnect() throws MessagingException;
	   /**
	    * This method is used to connect to the message server again.
	    */
	   public void reConnect();
	   /**
	    * This method is used to check connection validation.
	    * @return true/false.
	    */
	   public boolean isValidConnect();
	   /**
	    * This method is used to check connected or disconnected.
	    * @return true/false.
	    */
	   public boolean isConnected();
	   /**
	    * This method is used to check user exists on the message server or not.
	    * @param user, Username or Group name.
	    * @return true/false.
	    */
	   public boolean isUserExist(UserInfo user);
	   /**
	    * This method is used to get current user.
	    * @return user, Username or Group name.
	    */
	   public UserInfo getUser();
	   /**
	    * This method is used to get current Destination.
	    * @return destination.
	    */
	   public Destination getDestination();
	   /**
	    * This method is used to registerListener for this user.
	    * @param listener, Message listener,when message received,callback event listener.
	    * @param category, message category.
	    * @throws MessagingException, throw this exception when connection is invalid.
	    */
	   public void registerListener(MessageListener listener,String category) throws MessagingException;
	   /**
	    * This method is used to reg listener.
	    */
	   public void register(MessageListener listener,String category) throws Exception;
	
	
}
