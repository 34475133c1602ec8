/*
 * Logs each PTMessage it receives at info level, through a commons-logging Log kept per instance.
 */
package com.briraria.xflow.message.test;

import com.briraria.passsyn.common.message.MessageListener;
import com.briraria.passsyn.common.message.PTMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestMessageListener implements MessageListener {
	Log log = LogFactory.getLog(TestMessageListener.class);
	@Override
	public void onMessage(PTMessage message) {
		// A null message is logged as the text null, because string concatenation renders null
		// that way.
		log.info("receive a message: " + message);
	}

}
