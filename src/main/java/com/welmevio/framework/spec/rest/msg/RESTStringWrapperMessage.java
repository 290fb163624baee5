/*
 * Carries a single string payload inside a REST request message. toXMap adds it to the parent's
 * map under "content", and fromXMap reads the parent's fields, checks the message type, then reads
 * it back. The encoding field is neither written nor read by these methods, so it does not survive
 * marshalling.
 */
package com.welmevio.framework.spec.rest.msg;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class RESTStringWrapperMessage extends RESTRequestMessage {
	
	public final static String  BASE64	= "base64";
	
	public static String  TYPE	= "rest-wrapper";
	protected String	  		 content;
	private String 				 encoding;
	
	public RESTStringWrapperMessage()
	{
		super(TYPE);
		this.type = TYPE;
	}

	
	/**
	 * Lets subclasses keep this payload handling under their own message type, which fromXMap then
	 * checks instead of "rest-wrapper".
	 */
	public RESTStringWrapperMessage(String type)
	{
		super(type);
		this.type = type;
	}

	@Override
	public Map toXMap()
	{
		Map result = super.toXMap();
		XMLMarshallableUtil.setString(result, "content", this.content);
		return result;
	}

	@Override
	public void fromXMap(Map m)
		throws InvalidFormatException
	{
		super.fromXMap(m);
		// The check uses this instance's own type, so a message built with the no-arg constructor
		// accepts only "rest-wrapper" maps.
		assertMessageType(this.type);
		this.content = XMLMarshallableUtil.getStringParameter(m, "content", "content", true);
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getContent() {
		return content;
	}
	
	/**
	 * The value set here lives only in memory, because toXMap and fromXMap ignore it.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	
	public String getEncoding() {
		return encoding;
	}
	
}
