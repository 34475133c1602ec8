package com.briraria.xflow.message.node.monitor.queue;

import com.briraria.xflow.message.node.interfaces.RemoteBrokerConnectControllor;

public class StartReSend  {
	// 定义需要操作的url
	private static String url = "tcp://localhost:";
	private static RemoteBrokerConnectControllor remoteBrokerConnectControllor;
	 private StartReSend(){
	 }

	public static void startReSend(String queueName,int port) { 
		
			// The url is the fixed localhost prefix with the port appended.
			ReSendQueueMessage reSend = new ReSendQueueMessage(queueName,
					url+port);
			reSend.start();
	}
	public static void startReSend(RemoteBrokerConnectControllor remoteBrokerConnectControllor) { 
		
		// No monitor is set on this path, so the started check loop only sleeps.
		ReSendQueueMessage reSend = new ReSendQueueMessage(); 
		reSend.setRemoteBrokerConnectControllor(remoteBrokerConnectControllor);
		reSend.start();
}

}
