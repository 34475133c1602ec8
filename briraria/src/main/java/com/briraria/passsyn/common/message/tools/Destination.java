/*
 * Holds a broker address and a name; the address is parsed into a URI in the constructor, so a
 * malformed string fails there with URISyntaxException.
 */
package com.briraria.passsyn.common.message.tools;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 消息总线的地址（broker 的 URI）
 */

public class Destination {

	private URI uri;
	private String name;

	public Destination(String uri, String name) throws URISyntaxException {
		this.uri = new URI(uri);
		this.name = name;
	}

	public URI getUri() {
		return uri;
	}
}
