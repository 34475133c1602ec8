/*
 * 替代件（stubs）：代替客户端的登录状态 LoginManager。没有登录界面，值从一个属性文件读取：
 * 系统属性 xfile.login 给出的文件，默认为工作目录下的 xfile_workspace/login.properties（UTF-8），
 * 键为 developMode、pinNumber、userName、serialNumber。文件或键不存在时为 false / null。
 */
package com.briraria.common.ui.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class LoginManager {

	private static Properties settings() {
		Properties settings = new Properties();
		String file = System.getProperty("xfile.login", "xfile_workspace/login.properties");
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			settings.load(reader);
		} catch (IOException e) {
			// 没有设置文件：未登录
		}
		return settings;
	}

	public static boolean isDevelopMode() {
		return Boolean.parseBoolean(settings().getProperty("developMode"));
	}

	/** USB Key 的 PIN */
	public static String getPingNumber() {
		return settings().getProperty("pinNumber");
	}

	public static String getCurrentUserName() {
		return settings().getProperty("userName");
	}

	/** 登录所用证书的序列号 */
	public static String getSerialNumber() {
		return settings().getProperty("serialNumber");
	}
}
