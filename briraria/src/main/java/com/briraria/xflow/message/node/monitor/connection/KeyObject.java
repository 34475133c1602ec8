/*
 * Pairs a string id with a long value, and the fixed serialVersionUID keeps serialized forms
 * readable across builds of the class.
 */
package com.briraria.xflow.message.node.monitor.connection;

import java.io.Serializable;

public class KeyObject implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String id;
	
	private long newtime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getNewtime() {
		return newtime;
	}

	public void setNewtime(long newtime) {
		this.newtime = newtime;
	}

	
	
}
