/*
 * Declares two ways to obtain a PTMessage and a close call for when the receiver is done; each can
 * fail with MessagingException.
 */
package com.briraria.passsyn.common.message.tools;

import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.exception.MessagingException;

/**
 * 这个是接口里面的写的是接收的一些操作
 */


public interface Receiver {

	PTMessage receive() throws MessagingException;
	
	PTMessage receiveNoWait() throws MessagingException;
	
	/** 用完关闭，释放会话和接收者 */
	void close() throws MessagingException;
	
	
}
