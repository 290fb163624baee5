/*
 * Holds a fixed NTP server address and pool flag, set by the two-argument constructor, and returns
 * them through the NTPServer getters; toXMap writes both into a map that fromXMap does not read
 * back.
 */
package com.welmevio.util.net;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class DummyNTPServer implements NTPServer{

	private String address;
	private boolean isPool;
	
	public DummyNTPServer() {
		super();
	}
	
	public DummyNTPServer(String address, boolean isPool) {
		super();
		this.address = address;
		this.isPool = isPool;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public boolean isPool() {
		return isPool;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map toXMap() {
		// LinkedHashMap keeps "address" ahead of "isPool" when the map is iterated.
		final Map m = new LinkedHashMap();
        XMLMarshallableUtil.setString(m, "address", address);
        XMLMarshallableUtil.setBoolean(m, "isPool", isPool);
        return m;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		
	}

}
