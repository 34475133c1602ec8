/*
 * Declares the contract for recording a PTMessage's lifecycle stage, given as one of the four
 * MessageLogStatus values, with matching lowercase status strings for storage.
 */
package com.briraria.xflow.message.node.processor.logging;

import com.briraria.passsyn.common.message.PTMessage;

public interface MessageLogWriter{
	public static enum MessageLogStatus {
		SENDING, SENDED, RECEIVED,ACK
	};

	public static final String MESSAGE_LOG_STATUS_SENDING = "sending";
	public static final String MESSAGE_LOG_STATUS_SENDED = "sended";
	public static final String MESSAGE_LOG_STATUS_RECEIVED = "received";
	/**
	 * Has no counterpart in MessageLogStatus.
	 */
	public static final String MESSAGE_LOG_STATUS_DELETED = "deleted";
	
	public static final String MESSAGE_LOG_STATUS_ACK = "ack";
	
	public void writeLog(PTMessage message, MessageLogStatus messageLogStatus);
	
}
