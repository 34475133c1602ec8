/*
 * Polls a newly built connection monitor every two seconds and prints the status it reports; the
 * loop runs until the process is stopped, because the factory's new instance is never null.
 */
package com.briraria.xflow.message.node.monitor.connection.test;

import com.briraria.xflow.message.node.interfaces.ConnectionMonitor;
import com.briraria.xflow.message.node.monitor.connection.ConnectionMonitorImpl;

/*
 * 功能描述：对心跳包功能进行监控，如果网络断开，发出提示
 */
public class ClientTest {
	public void init(){

	}
	private static ConnectionMonitor getCheckConnectionStatus(){
		return new ConnectionMonitorImpl();
	}
	public static void main(String[] args) {
		new ClientTest().init();
		ConnectionMonitor ct =getCheckConnectionStatus();
		while(ct!=null){
			System.out.println(ct.getConnectionStatus());
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	}

}
