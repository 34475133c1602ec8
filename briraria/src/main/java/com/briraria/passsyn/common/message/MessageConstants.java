/*
 * Shared settings for the messaging code: broker connection URLs, queue names, default broker
 * credentials, backup directory paths and date/time patterns. The URL and directory fields are not
 * final, so they can be reassigned at runtime. Values built from them are fixed when the class
 * initialises, though: a later change to FAST_BROKER_URL or BACKUP_DIR does not reach
 * DEFAULT_BROKER_URL or the derived directories.
 */
package com.briraria.passsyn.common.message;

import java.io.File;

public class MessageConstants {
    /**
     * Both URLs currently carry the same host and options: a 60000 ms socket timeout, and an
     * inactivity duration of 0, which turns off ActiveMQ's inactivity monitor.
     */
    public static String FAST_BROKER_URL = "tcp://localhost:61616?soTimeout=60000&socketBufferSize=1024000&wireFormat" +
            ".maxInactivityDuration=0";
    public static String SLOW_BROKER_URL = "tcp://localhost:61616?soTimeout=60000&socketBufferSize=1024000&wireFormat" +
            ".maxInactivityDuration=0";
    /**
     * MessageProcessListener posts its acknowledgements to NODE_SEND_QUEUE_SLOW.
     */
    public static final String NODE_SEND_QUEUE_SLOW = "node_send_queue";
    public static final String NODE_RECEIVE_QUEUE_SLOW = "node_prereceive_queue";
    public static final String NODE_SEND_QUEUE = "node_presend_queue";
    public static final String NODE_RECEIVE_QUEUE = "node_receive_queue";
    public static final String CENTER_MESSAGE_DISPATCH_QUEUE = "dispatcher";

    public static final String DEFAULT_BROKER_USER_ID = "default";
    public static final String DEFAULT_BROKER_PASSWORD = "default";
    public static String DEFAULT_BROKER_URL = FAST_BROKER_URL;

    public static String BACKUP_DIR = "backup";
    /**
     * With BACKUP_DIR "backup" on a Unix-style separator, this yields "backup/message/presend".
     */
    public static String PRESEND_MESSAGE_DIR = BACKUP_DIR + File.separator + "message" + File.separator + "presend";
    public static String SEND_MESSAGE_DIR = BACKUP_DIR + File.separator + "message" + File.separator + "send";
    public static String RECEIVE_MESSAGE_DIR = BACKUP_DIR + File.separator + "message" + File.separator + "receive";
    public static String PACKAGES_DIR_NAME = "packages";

    //设定默认 日期 、时间、日期时间格式
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd ";
    public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
    public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
}
