/*
 * Response base class whose subclasses supply their content through getContent. toXMap builds the
 * parent's map and, only when the content is non-null, nests the content's own map under "data".
 */
package com.welmevio.framework.spec.rest.msg;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallable;

/**
 * <h3>RESTGenericResponseMessage</h3>
 * 
 * <p>
 * Response message whose content, if any, is marshalled under a "data" element.
 * </p>
 * 
 */
public abstract class RESTGenericResponseMessage extends RESTResponseMessage {

	public RESTGenericResponseMessage() {
		super();
	}

	public RESTGenericResponseMessage(String type, String op, String msgVersion) {
		super(type, op, msgVersion);
		addHiddenAttribute("class");
	}

	protected abstract XMLMarshallable getContent();

	public Map toXMap() {
		XMLMarshallable content = getContent();

		// Marks "class" as hidden on the content before its toXMap runs, matching the hidden
		// "class" this message sets in its constructor; getContent is called once, so the same
		// object is marked and marshalled.
		if (content != null) {
			content.addHiddenAttribute("class");
		}
		
		Map result = super.toXMap();
		if (content != null) {
			result.put("data", content.toXMap());
		}
		return result;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
	}

	
}
