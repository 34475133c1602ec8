/*
 * Wraps any given Exception as a MessagingException subtype by handing it straight to the
 * superclass constructor.
 */
package com.briraria.passsyn.common.message.exception;

/**
 * 该类继承端异常
 */

public class DestinationException extends MessagingException {

	private static final long serialVersionUID = 2738207108829952572L;

	public DestinationException(Exception e) {
		super(e);
	}

}
