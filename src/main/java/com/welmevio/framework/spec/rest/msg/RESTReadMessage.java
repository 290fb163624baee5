/*
 * Read request typed "rest-read" by default, or with a type supplied by a subclass, that holds an
 * optional device address.
 */
package com.welmevio.framework.spec.rest.msg;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;

/**
 * 
 * <h3>RESTReadMessage</h3>
 * <p>
 * Read request message, optionally addressed to a device.
 * </p>
 * 
 */
public class RESTReadMessage extends RESTRequestMessage {

	public static String TYPE = "rest-read";
	protected String deviceAddress;

	public RESTReadMessage() {
		super(TYPE);
		type = TYPE;
	}

	public RESTReadMessage(String type) {
		super(type);
		this.type = type;
	}

	public Map toXMap() {
		return super.toXMap();
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		// Checks against this instance's type, so a subclass such as QueryStringMessage is checked
		// against its own type.
		assertMessageType(type);
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}
}
