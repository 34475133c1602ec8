/*
 * Read-only pair of user id and password that the tests pass to a messaging agent or its factory
 * when connecting to a broker.
 */
package com.briraria.passsyn.common.message.tools;

/**
 * 连接消息总线的用户：用户名和密码
 */

public class UserInfo {

	private String userId;
	private String password;

	public UserInfo(String userId, String password) {
		this.userId = userId;
		this.password = password;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}
}
