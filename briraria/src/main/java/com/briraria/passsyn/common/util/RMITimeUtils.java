/*
 * Fetches the server's current date over RMI as a "yyyy-MM-dd HH:mm:ss" string, and offers a
 * static helper that retries the fetch through a SystemCommandTools and falls back to local time.
 */
package com.briraria.passsyn.common.util;

import com.briraria.passsyn.common.tools.RMITools;
import com.briraria.passsyn.server.command.interfaces.SystemCommand;

import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * rmi远程获取中心时间和本地时间，有重试机制
 *
 */
public class RMITimeUtils{
	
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
	public SystemCommand getSystemCommand() {
		return (SystemCommand)rmiTools.getRmiProxyFactoryBean(SystemCommand.class);
	}
	
	public  String getRMITime(){
		Date date = getSystemCommand().getServerDate();
		if(date == null){
			return null;
		}
		return DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
	}
	
	public static String getRmiOrLocTime(SystemCommandTools systemCommandTools){
		String targetTime="";
		Date date = new Date();
		// Local time is taken before any attempt, so the fallback reflects the moment of the call,
		// not of the last failure.
		String localTime = DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
		for (int i = 0; i < 3; i++) {
			try {
				// A null from getRMITime is returned as is and ends the loop; only exceptions are
				// retried.
				targetTime= systemCommandTools.getRMITime();
				break;
			} catch (Exception e) {
				try {
					Thread.currentThread().sleep(800);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
				// After failures on attempts 0 and 1 the loop retries; the third failure, after
				// its 800 ms pause, falls through to the local time.
				if (i <= 1) continue;
				// 三次都有错误，取本地时间为时间基准
				targetTime = localTime;
				break;
			}
		}
		return targetTime;
	}
}
