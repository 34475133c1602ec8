/*
 * Holds process-wide connection state in static fields, written by the monitor thread and read by
 * ConnectionMonitorImpl.
 */
package com.briraria.xflow.message.node.monitor.connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectionStatus {
	//连接状态:1正常,-1异常,2尚未检测
	public static int currentStatus=2;
	 //监听Queue,与中心约定好
		public static final String listerqueueName = "ConListerQueue" ;  
		//与中心约定好的列表
		public static List<KeyObject> keyobjects=Collections.synchronizedList(new ArrayList<KeyObject>());
}
