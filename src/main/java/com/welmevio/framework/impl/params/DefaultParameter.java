/*
 * Describes one named parameter: its required type, description, current value and optional list
 * of allowed options, and marshals it to and from a string map. The value is held twice, as the
 * object and as its JSON text; setValue keeps the two in step, and toXMap writes only the JSON
 * text. fromXMap rebuilds the type from its class name and the value by parsing the stored JSON.
 */
package com.welmevio.framework.impl.params;

import com.welmevio.framework.spec.Parameter;
import com.welmevio.util.JSONUtil;

import java.util.List;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.StringUtil;
import net.dramerio.util.xmap.AbstractXMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class DefaultParameter extends AbstractXMLMarshallable implements Parameter {
	private String key;
	private Class cl;
	private String description;
	private Object value;
	private List<String> options;
	private String jsonObject;

	
	public DefaultParameter() {
		super();
	}

	public DefaultParameter(String key, Class cl, String description, Object value,  List<String> options) {
		super();
		setKey(key);
		this.cl = cl;
		this.description = description;
		setValue(value);
		this.options = options;
		// jsonObject is what toXMap writes; setValue refreshes it, so later value changes
		// are marshalled.
		this.jsonObject = JSONUtil.toJSON(value);
	}

	public DefaultParameter(String key, Class cl,String description, Object value) {
		this(key, cl, description, value, null);
	}
	
	
	public void fromXMap(Map m) throws InvalidFormatException
	{		
		setKey(XMLMarshallableUtil.getString(m, "key"));
		description = XMLMarshallableUtil.getString(m, "desc");
		String classname = XMLMarshallableUtil.getString(m, "type");
		try {
			// An unknown class name only prints the stack trace; cl keeps its previous value and
			// reading goes on.
			cl = Class.forName(classname);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	
		// The value is read as raw JSON text, null if absent; after setValue parses it, jsonObject
		// is reset to the text as read, so it is written back verbatim rather than re-serialized.
		String json = XMLMarshallableUtil.getStringParameter(m, "value", (String)null,false);
		setValue(JSONUtil.fromJSON(json));
		jsonObject = json;

		
		String s = XMLMarshallableUtil.getString(m, "options");
		if (s != null){
			// Options travel as one comma-joined string, the same separator toXMap uses with
			// fromList.
			options = StringUtil.toList(s, ",");
		}
	}

	public Map toXMap() {
		Map m =  super.toXMap();
		XMLMarshallableUtil.setString(m, "key", getKey());
		XMLMarshallableUtil.setString(m, "type", cl.getName());
		XMLMarshallableUtil.setString(m, "desc", description);
		XMLMarshallableUtil.setString(m, "value",jsonObject);
		// A null options list writes a null options entry, which fromXMap reads back by leaving
		// options unset.
		String s = null;
		if (options != null){ 
			s = StringUtil.fromList(options, ",");
		}
		XMLMarshallableUtil.setString(m, "options",s);
		return m;
	}
	


	public Class getRequiredType() {
		return cl;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setRequiredType(Class cl) {
		this.cl = cl;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setValue(Object value) {
		this.value = value;
		this.jsonObject = JSONUtil.toJSON(value);
	}

	public Object getValue() {
		return value;
	}
	
	public Object getCurrentValue(){
		return getValue();		
	}
	public List<String> getOptions() {
		return options;
	}
	
}
