/*
 * Wraps any given Exception as a MessagingException subtype by passing it unchanged to the
 * superclass constructor.
 */
package com.briraria.passsyn.common.message.exception;

/**
 * 这里是用户异常
 */


public class InvalidUserException extends MessagingException {

	private static final long serialVersionUID = -3752836315555043485L;

	public InvalidUserException(Exception e) {
		super(e);
	}
}
