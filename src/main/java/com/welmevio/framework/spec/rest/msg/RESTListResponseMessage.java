/*
 * Response that marshals a list of items under a tag name, "devices" by default, wrapping each
 * item in a singular sub-tag. getContent builds the list map anew on each call and returns it
 * through an anonymous marshallable.
 */
package com.welmevio.framework.spec.rest.msg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.StringUtil;
import net.dramerio.util.xmap.AbstractXMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class RESTListResponseMessage extends RESTGenericResponseMessage {

	protected List<XMLMarshallable> items = new ArrayList<XMLMarshallable>();

	protected String tagName;

	public RESTListResponseMessage() {
		// Leaves op and msgVersion null.
		this("response", null, null);
		type = "response";
	}

	public RESTListResponseMessage(String op) {
		// Uses message version "2.3.0", the same value as RESTMessage.VERSION.
		this("response", op, "2.3.0");
	}

	public RESTListResponseMessage(String type, String op, String msgVersion) {
		super(type, op, msgVersion);
		this.type = type;
	}

	public RESTListResponseMessage(String type, String op, String msgVersion, List<? extends XMLMarshallable> list) {
		super(type, op, msgVersion);
		this.type = type;
		items.addAll(list);
	}
	
	public void addItem(XMLMarshallable item){
		if (item != null)
			items.add(item);
		else
			System.out.println();
	}
	
	public void fromXMap(Map m) throws InvalidFormatException {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getTagName() {
		// Falls back to "devices" while no tag name has been set.
		return tagName == null ? "devices" : tagName;
	}

	// the inner items are tagged with a singular form derived from the list tag name
	protected XMLMarshallable getContent() {
		final Map m = new LinkedHashMap();
		String tagName = getTagName();
		String subTagName = null;
		// Example: "categories" drops "ies" and gains "y", giving "category".
		if (tagName.endsWith("ies")) {
			subTagName = tagName.substring(0, tagName.length() - 3) + "y";
		} else {
			subTagName = StringUtil.truncate(tagName, 1, 1);
		}
		// The LinkedHashMap keeps keys in insertion order, and the items go in their list order.
		XMLMarshallableUtil.setList(m, tagName, items, subTagName, false);
		return new AbstractXMLMarshallable() {
			public Map toXMap() {
				return m;
			}
		};
	}
}
