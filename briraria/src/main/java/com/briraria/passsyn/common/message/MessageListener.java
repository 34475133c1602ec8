/*
 * Callback contract that receives one PTMessage per call; MessageProcessListener implements it and
 * also wraps another implementation.
 */
package com.briraria.passsyn.common.message;

public interface MessageListener {
    public void onMessage(PTMessage message);
}
