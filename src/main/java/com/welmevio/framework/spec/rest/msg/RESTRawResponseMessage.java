/*
 * Response that returns a caller-supplied map as its whole XML form, bypassing the parent's
 * fields; fromXMap just stores the map it is given. Type and op are both "raw".
 */
package com.welmevio.framework.spec.rest.msg;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallable;

public class RESTRawResponseMessage extends RESTResponseMessage {

	public static final String TYPE = "raw";
	private Map xmap;

	public RESTRawResponseMessage(XMLMarshallable xml) {
		this(xml.toXMap());
	}

	public RESTRawResponseMessage(Map xmap) {
		super(TYPE, TYPE, "2.3.0");
		this.xmap = xmap;
	}

	public Map toXMap() {
		return xmap;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		this.xmap = m;
	}

}
