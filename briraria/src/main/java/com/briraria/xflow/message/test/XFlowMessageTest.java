/*
 * Starts the message setup by building a Spring context from two XML files on the classpath.
 */
package com.briraria.xflow.message.test;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class XFlowMessageTest {
	public static void main(String[] args) {

		// Both paths are read from the classpath root, in the order listed.
		String[] ctxPath = new String[] { "/META-INF/spring/security-manager.xml", 
				"/META-INF/spring/xflow-message.xml" };
		// 创建spring的applicationContext上下文
		new ClassPathXmlApplicationContext(ctxPath);
	}
}
