/*
 * Checks local exchange ids and the queries sent to a center over RMI. The center runs as a
 * CenterServer in the same process, on a free RMI port and a broker port chosen by the system.
 * Queue sizes and consumer counts come from queues this code fills, and the fallbacks are checked
 * after the center stops.
 */
package com.briraria.passsyn.server.node.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briraria.passsyn.common.tools.RMITools;
import com.briraria.passsyn.common.util.RMITimeUtils;
import com.briraria.passsyn.common.util.SystemCommandTools;
import com.briraria.passsyn.server.center.CenterServer;

import java.net.ServerSocket;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.lang.time.DateFormatUtils;
import org.junit.Test;
import org.springframework.remoting.RemoteAccessException;

/** 交换编号与中心查询 */
public class NodeServiceImplTest {

	@Test
	public void localExchangeIdIsLPlusLocalTime() {
		// 17 digits: four for the year, two each for month, day, hour, minute and second, and
		// three for the milliseconds.
		String pattern = "yyyyMMddHHmmssSSS";
		String before = DateFormatUtils.format(new Date(), pattern);
		String id = new NodeServiceImpl().generateExchangeId(true);
		String after = DateFormatUtils.format(new Date(), pattern);

		assertTrue(id, id.matches("L\\d{17}"));
		String time = id.substring(1);
		// Fixed-width digits compare as text in time order, so the id's time must lie between the
		// two readings.
		assertTrue(id, time.compareTo(before) >= 0 && time.compareTo(after) <= 0);

		// 同一毫秒内连取也各不相同
		Set<String> ids = new HashSet<String>();
		// 1000 ids taken in a tight loop, each from a new instance, must all differ.
		for (int i = 0; i < 1000; i++) {
			assertTrue(ids.add(new NodeServiceImpl().generateExchangeId(true)));
		}
	}

	/** 中心替身在时从它取时间、编号和队列数；停了以后查询队列得 0，远程编号抛出异常 */
	@Test
	public void centerQueriesAnswerOverRmiAndFallBackWhenCenterIsDown() throws Exception {
		int rmiPort;
		try (ServerSocket free = new ServerSocket(0)) {
			// Port 0 makes the system pick a free port; the socket is closed so the RMI registry
			// can bind that port.
			rmiPort = free.getLocalPort();
		}
		CenterServer center = new CenterServer("localhost", 0, rmiPort);
		center.start();
		RMITools rmiTools = new RMITools();
		rmiTools.setRemoteBrokerHost("localhost");
		rmiTools.setRemoteNamingPort("" + rmiPort);
		SystemCommandTools systemCommandTools = new SystemCommandTools();
		systemCommandTools.setRmiTools(rmiTools);
		NodeServiceImpl nodeService = new NodeServiceImpl();
		nodeService.setRmiTools(rmiTools);

		Connection connection = new ActiveMQConnectionFactory("tcp://localhost:" + center.getBrokerPort()).createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Two messages in N0009 and one consumer on N0008 give the counts expected from
		// getQueueSize and getConsumerCount.
		session.createProducer(session.createQueue("N0009")).send(session.createTextMessage("1"));
		session.createProducer(session.createQueue("N0009")).send(session.createTextMessage("2"));
		session.createConsumer(session.createQueue("N0008"));
		try {
			long start = System.currentTimeMillis();
			String id = nodeService.generateExchangeId(false);
			Date centerDate = nodeService.getCenterServerDate();
			String time = RMITimeUtils.getRmiOrLocTime(systemCommandTools);
			long end = System.currentTimeMillis();
			assertTrue(id, id.matches("G\\d{17}") && within(id.substring(1), "yyyyMMddHHmmssSSS", start, end));
			assertTrue(centerDate.getTime() >= start && centerDate.getTime() <= end);
			// 取本机时间要先失败三次、费时 2.4 秒
			assertTrue(time, within(time, "yyyy-MM-dd HH:mm:ss", start, end) && end - start < 2400);
			// The connection and consumer are still open here, so the messages have not been
			// consumed and the consumer is still registered.
			assertEquals(2, systemCommandTools.getQueueSize("N0009"));
			assertEquals(1, systemCommandTools.getConsumerCount("N0008"));
		} finally {
			connection.close();
			center.stop();
		}

		// With the center stopped, the queue size query gives 0 instead of throwing.
		assertEquals(0, systemCommandTools.getQueueSize("N0009"));
		try {
			nodeService.generateExchangeId(false);
			fail();
		} catch (RemoteAccessException e) {
		}
	}

	private static boolean within(String time, String pattern, long start, long end) {
		// Formats start and end with the same pattern and compares them as text, which works
		// because every field is zero-padded and ordered from year down.
		return time.compareTo(DateFormatUtils.format(start, pattern)) >= 0 && time.compareTo(DateFormatUtils.format(end, pattern)) <= 0;
	}
}
