/*
 * Runs the node's main class in a separate JVM against an in-process CenterServer that refuses it,
 * then checks the node's exit status, its log and the center's output. One free port is given both
 * to the center and, through -DremoteNamingPort, to the node, so they meet on it.
 */
package com.briraria.xflow.message.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briraria.passsyn.server.center.CenterServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 节点的启动（XFlowMessageTest.main，另起一个 JVM）先经中心验证证书；中心替身拒绝，节点以非零状态退出。
 * 中心替身在本测试里起在空闲端口上，节点的 RMI 端口由系统属性 remoteNamingPort 覆盖 config.properties。
 */
public class XFlowMessageStartTest {

	@Rule
	public TemporaryFolder workDir = new TemporaryFolder();

	@Test
	public void startIsRefusedByTheCenterAndTheNodeExits() throws Exception {
		int rmiPort;
		// The socket is closed before the port is used, so the port is only likely to still be
		// free.
		try (ServerSocket socket = new ServerSocket(0)) {
			rmiPort = socket.getLocalPort();
		}
		CenterServer center = new CenterServer("localhost", 0, rmiPort);
		center.start();
		PrintStream out = System.out;
		ByteArrayOutputStream centerOut = new ByteArrayOutputStream();
		// Swapped after center.start() and restored in finally, so only output written while the
		// node runs is captured.
		System.setOut(new PrintStream(centerOut, true, "UTF-8"));
		File log = workDir.newFile("node.log");
		Process node;
		try {
			// The child reuses this JVM's java binary and classpath, and passes the ActiveMQ
			// serializable-packages property through.
			node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-cp", System.getProperty("java.class.path"),
					"-Dfile.encoding=UTF-8",
					"-Dorg.apache.activemq.SERIALIZABLE_PACKAGES=" + System.getProperty("org.apache.activemq.SERIALIZABLE_PACKAGES"),
					"-DremoteNamingPort=" + rmiPort,
					XFlowMessageTest.class.getName())
					.directory(workDir.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
			// The timed wait returns false instead of blocking forever if the node hangs.
			assertTrue("node did not exit", node.waitFor(60, TimeUnit.SECONDS));
		} finally {
			System.setOut(out);
			center.stop();
		}
		// The log is read only after exit. An exit of -1 shows as 255 because only the low 8 bits
		// of the status are reported.
		String nodeOut = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// System.exit(-1)
		assertEquals(nodeOut, 255, node.exitValue());
		assertTrue(nodeOut, nodeOut.contains("网络不通或无效的证书,退出"));
		// 是中心答了“无效”，而不是连不上中心
		assertFalse(nodeOut, nodeOut.contains("org.springframework.remoting"));
		assertTrue(centerOut.toString("UTF-8").contains("中心替身：拒绝证书 {"));
	}
}
