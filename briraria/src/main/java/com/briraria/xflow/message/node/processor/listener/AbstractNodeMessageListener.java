/*
 * Base for node listeners: stores the log writer given at construction in a protected field, which
 * subclasses such as PreInceptMessageListener use to log acknowledgements.
 */
package com.briraria.xflow.message.node.processor.listener;

import com.briraria.passsyn.common.message.jms.AbstractMessageListener;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriter;

public abstract class AbstractNodeMessageListener extends AbstractMessageListener {
	protected MessageLogWriter messageLogWriter;

	public AbstractNodeMessageListener(MessageLogWriter messageLogWriter) {
		this.messageLogWriter = messageLogWriter;
	}
}
