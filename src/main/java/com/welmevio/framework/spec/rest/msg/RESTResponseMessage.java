/*
 * Base response that starts with status "OK", hides the "class" and "sync" attributes, and adds
 * msg-version, op and msg to the parent's map; fromXMap reads the same three keys back.
 */
package com.welmevio.framework.spec.rest.msg;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public abstract class RESTResponseMessage extends RESTMessage {

	public static final String TYPE = "response";
	protected String msg;
	protected String op;
	protected String msgVersion;


	public RESTResponseMessage() {
		// Uses type "response" with a null op and a null version.
		this("response", null, null);
	}

	public RESTResponseMessage(String type, String op, String msgVersion) {
		super(type);
		// RESTErrorMessage reaches this through the no-argument constructor and then replaces "OK"
		// with "ERROR".
		setStatus("OK");
		setOp(op);
		this.msgVersion = msgVersion;
		addHiddenAttribute("class");
		addHiddenAttribute("sync");
	}

	public Map toXMap() {
		Map result = super.toXMap();
		XMLMarshallableUtil.setString(result, "msg-version",msgVersion);
		XMLMarshallableUtil.setString(result, "op", getOp());
		XMLMarshallableUtil.setString(result, "msg", msg);
		return result;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		msg = XMLMarshallableUtil.getString(m, "msg");
		msgVersion = XMLMarshallableUtil.getString(m, "msg-version");
		setOp(XMLMarshallableUtil.getString(m, "op"));
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getOp() {
		return op;
	}
}
