/*
 * Simple response with type "response", op "status" and the current VERSION that wraps the given
 * content; the no-argument form passes null content.
 */
package com.welmevio.framework.spec.rest.msg;

import net.dramerio.util.xmap.XMLMarshallable;

public class RESTStatusResponseMessage extends RESTSimpleResponseMessage {

	public static String TYPE = "response";
	
	public RESTStatusResponseMessage() {
		this(null);
	}
	
	public RESTStatusResponseMessage(XMLMarshallable content) {
		super(TYPE, "status", VERSION, content);
	}

	
}
