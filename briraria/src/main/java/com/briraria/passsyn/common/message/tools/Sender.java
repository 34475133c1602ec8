package com.briraria.passsyn.common.message.tools;

import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.exception.MessagingException;

/**
 * 这个是接口里面的写的是发送的一些操作
 */

public interface Sender {

	 /**
     * This method is used to send message.
     * @param ptMessage, sending message.
     * @throws MessagingException, throw this exception when connection is invalid.
     */
    void send(PTMessage ptMessage) throws MessagingException;
    /**
     * This method is used to send message.
     * @param ptMessage, sending message.
     * @param unreach
     * @throws MessagingException, throw this exception when connection is invalid.
     */
    void send(PTMessage ptMessage, boolean unreach) throws MessagingException;
}
