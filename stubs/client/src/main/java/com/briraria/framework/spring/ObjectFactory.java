/*
 * 替代件（stubs）：代替框架的 ObjectFactory。按名称从 Spring 上下文取对象，
 * 上下文在第一次调用时由类路径上的 /META-INF/spring/security-manager.xml 建立。
 */
package com.briraria.framework.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ObjectFactory {
	private static ApplicationContext context;

	public static synchronized Object getObject(String name) {
		if (context == null) {
			context = new ClassPathXmlApplicationContext("/META-INF/spring/security-manager.xml");
		}
		return context.getBean(name);
	}
}
