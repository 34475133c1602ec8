/*
 * Declares a Thread subclass with no members, so starting it runs Thread's own run, which does
 * nothing here.
 */
package com.briraria.xflow.message.node.monitor.connection;

public class TimerSend extends Thread {

}
