/*
 * Answers date queries and issues exchange IDs from the local clock or from the central server's
 * clock, which is fetched through an RMI proxy built by the injected RMITools. Each ID is a prefix
 * plus a millisecond timestamp. A static per-prefix map, shared by all instances, keeps every new
 * timestamp later than the last one issued.
 */
package com.briraria.passsyn.server.node.manager.impl;

import com.briraria.passsyn.common.tools.RMITools;
import com.briraria.passsyn.server.command.interfaces.SystemCommand;
import com.briraria.passsyn.server.node.manager.NodeService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 对中心服务器的查询接口，供提供者进行查询。
 */
public class NodeServiceImpl implements NodeService {

	private RMITools rmiTools;

	// 每种前缀上次发出的编号时间（毫秒）：同一毫秒内再取时顺延一毫秒，编号才唯一
	private static final Map<String, Long> lastExchangeTimes = new HashMap<String, Long>();

	public RMITools getRmiTools() {
		return rmiTools;
	}

	public void setRmiTools(RMITools rmiTools) {
		this.rmiTools = rmiTools;
	}
	/**
	 * A new proxy lookup runs on every call, so rmiTools must be set first.
	 */
	public SystemCommand getSystemCommand() {
		return (SystemCommand)this.rmiTools.getRmiProxyFactoryBean(SystemCommand.class);
	}

	/**
	 * 系统当前日期
	 */
	@Override
	public Date getServerDate(){
		return new Date();
	}

	/**
	 * 中心系统当前日期
	 */

	@Override
	public Date getCenterServerDate(){
		return getSystemCommand().getServerDate();
	}

	/**
	 * 产生唯一交换ID
	 */
	@Override
	public String generateExchangeId(boolean isLocal) {
		String exchangeId = "";
		String prefix = "";
		Date exchangeDate = null;
		if (isLocal) {//如果是本地
			prefix = "L";
			exchangeDate = new Date();
		} else {//如果是远程
			prefix = "G";
			exchangeDate = this.getSystemCommand().getServerDate();
		}
		String pattern = "yyyyMMddHHmmssSSS";
		// The read, bump and store must be one atomic step because HashMap is not thread-safe.
		synchronized (lastExchangeTimes) {
			Long last = lastExchangeTimes.get(prefix);
			// If the last time was 1000 and the clock reads 1000 or earlier, 1001 is used, so a
			// clock running backwards still gives rising IDs.
			long time = last == null ? exchangeDate.getTime() : Math.max(exchangeDate.getTime(), last + 1);
			lastExchangeTimes.put(prefix, time);
			exchangeId = DateFormatUtils.format(time, pattern);
		}
		return prefix + exchangeId;
	}
}
