/*
 * Checked exception for messaging errors, built with no detail, with a message text, or around a
 * cause exception.
 */
package com.briraria.passsyn.common.message.exception;

/**
 * 消息异常，消息收发中的错误都以此抛出
 */

public class MessagingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessagingException() {
		super();
	}

	public MessagingException(String message) {
		super(message);
	}

	public MessagingException(Exception e) {
		super(e);
	}
}
