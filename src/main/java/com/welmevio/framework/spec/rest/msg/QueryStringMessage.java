/*
 * Read request that carries a raw query string and an action. toXMap adds both to the parent's map
 * under "queryString" and "action", and fromXMap reads them back, leaving either one null when it
 * is absent.
 */
package com.welmevio.framework.spec.rest.msg;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallableUtil;

/**
 * <h3>QueryStringMessage</h3>
 * 
 * <p>
 * This REST message wraps a query string.
 * </p>
 * 
 */
public class QueryStringMessage extends RESTReadMessage {

	/**
	 * Message type passed to the parent by both constructors.
	 */
	public static String TYPE = "queryStringMsg";
	private String queryString;

	/**
	 * Leaves queryString null until fromXMap sets it.
	 */
	public QueryStringMessage() {
		super(TYPE);
	}

	public QueryStringMessage(String queryString) {
		super(TYPE);
		this.queryString = queryString;
	}

	public Map toXMap() {
		Map result = super.toXMap();
		XMLMarshallableUtil.setString(result, "queryString", queryString);
		XMLMarshallableUtil.setString(result, "action", getAction());
		return result;
	}

	/**
	 * The parent call runs RESTReadMessage's type assertion before either field is read.
	 */
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		queryString = XMLMarshallableUtil.getStringParameter(m, "queryString", (String)null, false);
		setAction(XMLMarshallableUtil.getStringParameter(m, "action", (String)null, false));
	}
	
	/**
	 * 
	 * @return query string included in the message
	 */
	public String getQueryString(){
		return queryString;
	}

}
