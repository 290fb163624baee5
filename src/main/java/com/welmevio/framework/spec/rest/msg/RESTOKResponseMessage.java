/*
 * Simple response whose content is an empty map, so toXMap nests an empty "data" entry; that
 * content ignores fromXMap and hidden attributes.
 */
package com.welmevio.framework.spec.rest.msg;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallable;

public class RESTOKResponseMessage extends RESTSimpleResponseMessage {

	public RESTOKResponseMessage() {
		// The no-argument form passes a null op.
		this(null);
	}
	
	public RESTOKResponseMessage(String op) {
		super(op, VERSION, new XMLMarshallable(){
			public Map toXMap() {
				Map m = new LinkedHashMap();
				return m;
			}
			public void fromXMap(Map map) throws InvalidFormatException {			
			}
			public void addHiddenAttributes(Collection<String> atts) {
			}
			public void addHiddenAttribute(String att) {
			}
		});
	}

}
