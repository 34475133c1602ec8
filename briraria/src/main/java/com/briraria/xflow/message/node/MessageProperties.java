/*
 * Holds the node's messaging settings in static fields, filled once when the class loads by
 * reading a properties resource from the classpath, with a built-in default for each missing key.
 * The connection controller and the monitor read these values through the getters, and the setters
 * let other code override them later. The field initializers give the timing values their starting
 * defaults, and the static block below then overwrites them with the file's values or the defaults
 * it supplies. getRemoteBrokerURL joins the scheme, host and port into the broker address.
 */
package com.briraria.xflow.message.node;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MessageProperties {
	/**协议**/
	private static String remoteBrokerProtecol ;
	
	/**中心服务器主机**/
	private static String remoteBrokerHost ;
	
	/**中心服务器端口**/
	private static String remoteBrokerPort ;
	
	/**检测是否     与中心通讯的时间**/
	private static long conlimitTime = 90000 ;
	
	/**与中心通讯的时间间隔内，可访问的时间**/
	private static long concheckTime = 60000 ;
	
	/**发送消息 认为中心通讯异常后，等到5分钟再通讯**/
	private static long sendsleepTime = 300000 ;
	
	/**发送消息 每次重新连接的时间间隔：默认1分钟**/
	private static long sendagainConTime = 60000 ;
	
	/**
	 * Kept as text, and callers treat only the exact string "false" as turning off the link to the
	 * center. A null value or any other text leaves the link on.
	 */
	private static String isConnectCenter;
	private static boolean isConnectLocal;
	
	private static boolean isMonitorLocalConnect;
	
	
	
	
	/**
	 * Stored as text and never parsed into a number here.
	 */
	private static String serverKeyPort;
	
	public static String getRemoteBrokerProtecol() {
		return remoteBrokerProtecol;
	}

	public static String getRemoteBrokerHost() {
		return remoteBrokerHost;
	}

	public static String getRemoteBrokerPort() {
		return remoteBrokerPort;
	}

	public static long getConlimitTime() {
		return conlimitTime;
	}

	public static long getConcheckTime() {
		return concheckTime;
	}
	
	public static long getSendsleepTime() {
		return sendsleepTime;
	}

	public static long getSendagainConTime() {
		return sendagainConTime;
	}

	public static String getRemoteBrokerURL(){
		return getRemoteBrokerProtecol() +
			   "://" +
			   getRemoteBrokerHost() +
			   ":" +
			   getRemoteBrokerPort();
	}

	/**
	 * @return isConnectCenter
	 */
	public static String getIsConnectCenter() {
		return isConnectCenter;
	}

	/**
	 * @param isConnectCenter
	 */
	public static void setIsConnectCenter(String isConnectCenter) {
		MessageProperties.isConnectCenter = isConnectCenter;
	}

	public static boolean getIsConnectLocal() {
		return isConnectLocal;
	}

	public static void setIsConnectLocal(boolean isConnectLocal) {
		MessageProperties.isConnectLocal = isConnectLocal;
	}
	
	public static boolean getIsMonitorLocalConnect() {
		return isMonitorLocalConnect;
	}

	public static void setIsMonitorLocalConnect(boolean isMonitorLocalConnect) {
		MessageProperties.isMonitorLocalConnect = isMonitorLocalConnect;
	}
	
	public static String getServerKeyPort() {
		return serverKeyPort;
	}

	public static void setServerKeyPort(String serverKeyPort) {
		MessageProperties.serverKeyPort = serverKeyPort;
	}

	public static void setConlimitTime(long conlimitTime) {
		MessageProperties.conlimitTime = conlimitTime;
	}

	public static void setConcheckTime(long concheckTime) {
		MessageProperties.concheckTime = concheckTime;
	}

	public static void setSendsleepTime(long sendsleepTime) {
		MessageProperties.sendsleepTime = sendsleepTime;
	}

	public static void setSendagainConTime(long sendagainConTime) {
		MessageProperties.sendagainConTime = sendagainConTime;
	}

	public static void setRemoteBrokerProtecol(String remoteBrokerProtecol) {
		MessageProperties.remoteBrokerProtecol = remoteBrokerProtecol;
	}

	public static void setRemoteBrokerHost(String remoteBrokerHost) {
		MessageProperties.remoteBrokerHost = remoteBrokerHost;
	}

	public static void setRemoteBrokerPort(String remoteBrokerPort) {
		MessageProperties.remoteBrokerPort = remoteBrokerPort;
	}

	//初始化 加载配置文件
	static{
		// This block runs after the static field initializers above because it comes later in the
		// class text. If it were moved above them, those initializers would reset the loaded
		// timing values to their literal defaults.
		loadConfiguration();
	}
	
	/**
	 * 加载配置信息
	 */
	private static void loadConfiguration() {
		
		String path = "/META-INF/com/briraria/xflow/message/node/config.properties";
		
		InputStream in = MessageProperties.class.getResourceAsStream(path);
		
		Properties prop = new Properties();
		
		try {
			// Properties.load reads key=value lines, and each getProperty below falls back to its
			// second argument when the key is missing.
			prop.load(in);
			
			setRemoteBrokerProtecol(prop.getProperty("remoteBrokerProtecol","tcp"));
			
			setRemoteBrokerHost(prop.getProperty("remoteBrokerHost","mq.example"));
			
			setRemoteBrokerPort(prop.getProperty("remoteBrokerPort","61618"));
			
			
			// Each value is a number of milliseconds and must be a plain whole number. Any other
			// text makes Long.parseLong throw NumberFormatException, which the IOException catch
			// below does not handle.
			setConcheckTime( Long.parseLong( prop.getProperty("concheckTime","60000") ) ) ;
			setConlimitTime( Long.parseLong( prop.getProperty("conlimitTime","90000") ) ) ;
			setSendsleepTime( Long.parseLong( prop.getProperty("sendsleepTime","300000") ) ) ;
			setSendagainConTime( Long.parseLong( prop.getProperty("sendagainConTime","60000") ) ) ;
			
			setIsConnectCenter(prop.getProperty("isConnectCenter","true"));
			
			try{
				// Boolean.parseBoolean returns true only for "true" in any letter case, so "yes"
				// or "1" turns the flag off. It does not throw, so a missing key stays on only
				// through the "true" default.
				setIsConnectLocal(Boolean.parseBoolean(prop.getProperty("isConnectLocal","true") ) ) ;
			}catch(Exception e){
				setIsConnectLocal(true);
			}
			
			try{
			setIsMonitorLocalConnect(Boolean.parseBoolean(prop.getProperty("isMonitorLocalConnect","true") ) ) ;
			}catch(Exception e){
				setIsMonitorLocalConnect(true);
			}
			
			//serverKeyPort=7151
			setServerKeyPort(prop.getProperty("serverKeyPort","7151"));
				
		} catch (IOException e) {
			// On a read failure the stack trace is printed, and each field not yet set keeps its
			// initializer value, or null or false if it has none.
			e.printStackTrace();
		}
	}
	
	
}
