/*
 * Client-side wrapper over the remote SystemCommand service: each method asks RMITools for a fresh
 * proxy and calls one remote operation. getRMITime lets remote exceptions through so callers such
 * as RMITimeUtils.getRmiOrLocTime can retry, while the certificate check and the queue queries
 * swallow any exception and return false or 0.
 */
package com.briraria.passsyn.common.util;

import com.briraria.passsyn.common.tools.RMITools;
import com.briraria.passsyn.server.command.interfaces.SystemCommand;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.DateFormatUtils;

public class SystemCommandTools {
	
	private RMITools rmiTools;
	
	public void setRmiTools(RMITools rmiTools) {
		this.rmiTools = rmiTools;
	}

	public RMITools getRmiTools() {
		return rmiTools;
	}

	/**
	 * @return SystemCommand rmi远程服务类接口
	 */
	public  SystemCommand getSystemCommand() {
		return (SystemCommand)rmiTools.getRmiProxyFactoryBean(SystemCommand.class);
	}
	
	/**
	 * 获取RMI服务端时间
	 * 
	 * @return DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss")
	 */
	public  String getRMITime(){
		Date date = getSystemCommand().getServerDate();
		if(date == null){
			// A null server date gives null instead of a formatted string.
			return null;
		}
		return DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * 向RMI远程服务验证密钥证书是否有效
	 * 
	 * @param certificateMap
	 * @return 有效 true || 无效 false;
	 */
	public  boolean isValidCertificate(Map<String,String> certificateMap){
		try{
			return getSystemCommand().isVaildCertificate(certificateMap);
		}catch(Exception e){
			// Any failure, including an unreachable server, counts as an invalid certificate.
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 获取消息队列的消费者数
	 *  
	 * @param queueName
	 * @return long
	 */
	public  long getConsumerCount(String queueName){
		try{
			return getSystemCommand().getConsumerCount(queueName);
		}catch(Exception e){
			e.printStackTrace();
			// A returned 0 therefore cannot tell a failed call from a queue with no consumers.
			return 0;
		}
	}
	
	/**
	 * 获取消息队列中消息总数
	 * 
	 * @param queueName
	 * @return long
	 */
	public  long getQueueSize(String queueName){
		try{
			return getSystemCommand().getQueueSize(queueName);
		}catch(Exception e){
			e.printStackTrace();
			return 0;
		}
	}
}
