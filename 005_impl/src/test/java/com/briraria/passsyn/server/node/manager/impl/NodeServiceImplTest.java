package com.briraria.passsyn.server.node.manager.impl;

import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;
import org.junit.Test;

/** N8：本地交换编号为 L 加 17 位本机时间 */
public class NodeServiceImplTest {

	@Test
	public void localExchangeIdIsLPlusLocalTime() {
		String pattern = "yyyyMMddHHmmssSSS";
		String before = DateFormatUtils.format(new Date(), pattern);
		String id = new NodeServiceImpl().generateExchangeId(true);
		String after = DateFormatUtils.format(new Date(), pattern);

		assertTrue(id, id.matches("L\\d{17}"));
		String time = id.substring(1);
		assertTrue(id, time.compareTo(before) >= 0 && time.compareTo(after) <= 0);
	}
}
