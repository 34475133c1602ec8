/*
 * Runs as a background thread that checks the centre connection every 120000 ms (two minutes),
 * unless the isConnectCenter setting is exactly "false". It asks the controller to reconnect when
 * either getConstate or isValidCenterCon returns false. The controller must be set before start;
 * while it is null, each check throws, is logged, and the loop continues.
 */
package com.briraria.xflow.message.node.processor.listener;

import com.briraria.xflow.message.node.MessageProperties;
import com.briraria.xflow.message.node.interfaces.RemoteBrokerConnectControllor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerStateListener extends Thread{
	
	private Log log = LogFactory.getLog(getClass());

	private RemoteBrokerConnectControllor remoteBrokerConnectControllor;
	
	private long checkTime = 120000;
	
	private String isConnectCenter =MessageProperties.getIsConnectCenter();
	
	
	public RemoteBrokerConnectControllor getRemoteBrokerConnectControllor() {
		return remoteBrokerConnectControllor;
	}

	public void setRemoteBrokerConnectControllor(
			RemoteBrokerConnectControllor remoteBrokerConnectControllor) {
		this.remoteBrokerConnectControllor = remoteBrokerConnectControllor;
	}

	@Override
	public void run() {
		
		if(isConnectCenter!=null)
		{
				if(isConnectCenter.equals("false"))
					return ;
				
		}
		while(true)
		{

			try {
				// An interrupt only prints the stack trace, and the loop goes on.
				Thread.currentThread().sleep(checkTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				
			if(!(remoteBrokerConnectControllor.getConstate() && remoteBrokerConnectControllor.isValidCenterCon()))
			{
							
					try 
					{
						log.info("与中心连接异常，重启连接");
						remoteBrokerConnectControllor.reConnect();
									
					} 
					catch(Exception e) 
					{
						log.info(e);
					}
			}
			}
			catch(Exception e)
			{
				log.info("类没有加载上"+e);
			}
		}	
		}
	
}
