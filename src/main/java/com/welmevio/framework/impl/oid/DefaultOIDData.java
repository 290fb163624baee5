/*
 * Holds one monitored OID reading as its dotted OID string, a description and a raw value, and
 * turns it into an ordered string map for XML marshalling.
 */
package com.welmevio.framework.impl.oid;

import com.welmevio.framework.spec.monitor.OIDEntry;
import com.welmevio.framework.spec.oid.OID;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class DefaultOIDData implements OIDEntry, XMLMarshallable {
	private String oid;
	private Object value;
	private String desc;
	
	/**
	 * Keeps only the OID's string form and takes its name as the description, so the OID object
	 * itself is not retained.
	 */
	public DefaultOIDData(OID oid, Object value) {
		this.oid = oid.toOIDString();
		this.value = value;
		this.desc = oid.getName();
	}	
	
	public DefaultOIDData(String oid, String desc, Object value) {
		this.oid = oid;
		this.desc = desc;
		this.value = value;
	}	
	
	
	
	public String getOID() {
		return oid;
	}
	public String getValue() {
		return value.toString();
	}

	@Override
	public Map toXMap() {
		// A LinkedHashMap keeps the entries in oid, desc, value order in the marshalled output.
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "oid",oid);
		XMLMarshallableUtil.setString(m, "desc", desc);
		// A null value is written as a null entry instead of calling toString on it.
		XMLMarshallableUtil.setString(m, "value",value!= null? value.toString(): null);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {		
	}
}
