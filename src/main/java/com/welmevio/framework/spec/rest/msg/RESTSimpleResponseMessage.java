/*
 * Response whose content is a single XMLMarshallable chosen by the constructor or by setContent: a
 * string becomes a map with key "result", a Map is returned as is, and a marshallable is kept
 * unchanged. The inherited toXMap nests this content under "data". The constructors chain down to
 * the four-argument forms with type "response", and the wrappers built here ignore fromXMap and
 * hidden attributes.
 */
package com.welmevio.framework.spec.rest.msg;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallable;

public class RESTSimpleResponseMessage extends RESTGenericResponseMessage {

	private XMLMarshallable content;

	public RESTSimpleResponseMessage() {
		// The cast picks the XMLMarshallable overload, so content stays null and no data entry is
		// written.
		this(null, null, (XMLMarshallable)null);
	}

	public RESTSimpleResponseMessage(String op, String msgVersion) {
		// The String cast picks the string overload; a null string leaves content null.
		this(op, msgVersion, (String)null);
	}

	public RESTSimpleResponseMessage(String op, String msgVersion, String content) {
		this("response", op, msgVersion, content);
	}

	public RESTSimpleResponseMessage(String type, String op, String msgVersion, String content) {
		super(type, op, msgVersion);
		// Example: content "done" marshals as the map result=done.
		if (content!=null){
			this.content = new XMLMarshallable() {
				public Map toXMap() {
					Map m = new HashMap();
					m.put("result", content);
					return m;
				}
				public void fromXMap(Map map) throws InvalidFormatException {					
				}
				public void addHiddenAttributes(Collection<String> atts) {
				}
				public void addHiddenAttribute(String att) {
				}
			};
		}
	}
	
	public RESTSimpleResponseMessage(String op, String msgVersion, final Map content) {
		this("response", op, msgVersion, content);
	}

	public RESTSimpleResponseMessage(String type, String op, String msgVersion, final Map content) {
		super(type, op, msgVersion);
		this.content = new XMLMarshallable() {
			public Map toXMap() {
				return content;
			}
			public void fromXMap(Map map) throws InvalidFormatException {					
			}
			public void addHiddenAttributes(Collection<String> atts) {
			}
			public void addHiddenAttribute(String att) {
			}
		};
	}

	public RESTSimpleResponseMessage(String op, String msgVersion, XMLMarshallable content) {
		this("response", op, msgVersion, content);
	}

	public RESTSimpleResponseMessage(String type, String op, String msgVersion, XMLMarshallable content) {
		super(type, op, msgVersion);
		this.content = content;
	}
	
	public void setContent(ByteArrayOutputStream baos) {
		// Decodes the bytes with the platform default charset.
		final String msg = new String(baos.toByteArray());
		this.content = new XMLMarshallable() {
			public Map toXMap() {
				Map m = new HashMap();
				m.put("result", msg);
				return m;
			}
			public void fromXMap(Map map) throws InvalidFormatException {					
			}
			public void addHiddenAttributes(Collection<String> atts) {
			}
			public void addHiddenAttribute(String att) {
			}
		};
	}
	
	protected XMLMarshallable getContent() {
		return content;
	}

}
