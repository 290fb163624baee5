/*
 * Request message holding a byte array that is written as Base64 text under "content" and decoded
 * back from it. Any decoding failure other than InvalidFormatException is rethrown as an
 * InvalidFormatException that carries the cause's message, so callers deal with a single exception
 * type. The encoding field is only stored and returned here.
 */
package com.welmevio.framework.spec.rest.msg;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.Base64;
import net.dramerio.util.xmap.XMLMarshallableUtil;

/**
 * 
 * <h3>RESTBinaryWrapperMessage</h3>
 * <p>
 * Wraps binary data, marshalled as Base64 content.
 * </p>
 * 
 */
public class RESTBinaryWrapperMessage extends RESTRequestMessage {

	public static final String BASE64 = "base64";
	public static String TYPE = "rest-binarywrapper";

	protected byte[] data;
	private String encoding;

	public RESTBinaryWrapperMessage(byte[] data) {
		super(TYPE);
		type = TYPE;
		// The array is kept by reference, so later changes by the caller show up in toXMap.
		this.data = data;
	}

	public RESTBinaryWrapperMessage(String type, byte[] data) {
		super(type);
		this.type = type;
		this.data = data;
	}

	public Map toXMap() {
		Map result = super.toXMap();
		XMLMarshallableUtil.setString(result, "content", Base64.encodeBytes(data));
		return result;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		assertMessageType(type);
		try{
			data = Base64.decode(XMLMarshallableUtil.getStringParameter(m, "content", "content", true));
		}catch (InvalidFormatException e){
			throw e;
		}catch (Exception e){
			throw new InvalidFormatException("Invalid Base64 content: " + e.getMessage());
		}
	}

	public byte[] getContent() {
		return data;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public String getEncoding() {
		return encoding;
	}

}
