/*
 * Loads the ActiveMQ user name and password once, when the class initializes, from
 * credentials.properties in a conf directory near the code's location. getStorePath derives a base
 * directory from where the class was loaded. getConfPath then walks upward from that base to find
 * conf, and loadConfiguration reads the two keys. The static setters can overwrite the values
 * afterwards.
 */
package com.briraria.passsyn.common.message.queuesbrowse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * 从conf/credentials.properties读取Activemq的用户名和密码
 */

public class UserProperties {
	
	

	/**
	 * Set by loadConfiguration or the public setters and read by ActivemqClient when it
	 * initializes.
	 */
	private static String user;
	private static String password;

	static {
		loadConfiguration();
	}

	/**
	 * @param user
	 *        the user to set
	 */
	public static void setUser(String user) {
	
		UserProperties.user = user;
		
	}
	/**
	 * @return the user
	 */
	public static String getUser() {
		return user;
	}
	/**
	 * @param password the password to set
	 */
	public  static void setPassword(String password) {
		
		UserProperties.password = password;
		
	}
	/**
	 * @return the password
	 */
	public static String getPassword() {
		return password;
	}
	
	private static String getStorePath() {
		File storeFile = null;
		URL url = UserProperties.class
				.getClassLoader()
				.getResource(
						"com/briraria/passsyn/common/message/queuesbrowse/UserProperties.class");
		if (url != null) {

			try {
				URLConnection connection = url.openConnection();
				// 从目录（非 jar）加载时由类文件所在处往上找
				if (connection instanceof JarURLConnection) {
					url = ((JarURLConnection) connection).getJarFileURL();
				}
				// Resolving ".." drops the last path element and one more directory: a jar at
				// /opt/app/lib/app.jar yields /opt/app/, and a class file under
				// .../message/queuesbrowse/ yields the .../message/ directory.
				URI baseURI = new URI(url.toString()).resolve("..");
				// Canonicalizing removes the ".." segment from the resulting directory.
				storeFile = new File(baseURI).getCanonicalFile();
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}

		return storeFile.getAbsolutePath();

	}

	/**
	 * Tries inpath/conf and then appends /.. up to ten times; from /opt/app it checks
	 * /opt/app/conf, then /opt/app/../conf, and so on. Returns the non-canonical absolute path of
	 * the first match, or null after eleven misses.
	 */
	private static String getConfPath(String inpath) {
		String path = inpath;
		File file = new File(path + "/conf");
		if (file.exists()) {
			return file.getAbsolutePath();
		} else {
			for (int i = 0; i < 10; i++) {
				path += "/..";

				file = new File(path + "/conf");
				if (file.exists()) {
					return file.getAbsolutePath();
				}

			}

		}

		return null;
	}

	/**
	 * Runs from the static initializer; an error while opening or reading the file is printed and
	 * leaves user and password null.
	 */
	private static void loadConfiguration() {
		String path = getStorePath();
		path = getConfPath(path) + "/credentials.properties";
		try {
		InputStream in = new FileInputStream(path);
			Properties prop = new Properties();
			prop.load(in);
		// A missing key yields an empty string rather than null.
		setUser(prop.getProperty("activemq.username", ""));
		setPassword(prop.getProperty("activemq.password", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
