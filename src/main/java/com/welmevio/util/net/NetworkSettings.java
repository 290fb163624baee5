/*
 * Describes one network interface's configuration: name, address type, address, mask as address
 * and as prefix length, broadcast, gateway, DNS and NTP servers, MAC and state, with setters and
 * derived interfaces.
 */
package com.welmevio.util.net;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;

public interface NetworkSettings {

	String getName();
	String getDesc();
	
	List<NetworkSettings> getDerivedInterfaces();
	
	Type getType();
	InetAddress getAddress();
	
	InetAddress getMask();
	int getMaskPrefix();
	
	InetAddress getBroadcast();
	InetAddress getGateway();
	
	Collection<InetAddress> getDNSs();
	Collection<String> getNTPs();
	
	byte[] getMacAddress();
	
	boolean isActive();
	
	boolean isVirtual();
	
	void setType(Type type);
	void setAddress(InetAddress address);
	
	void setMask(InetAddress address);
	void setBroadcast(InetAddress address);
	void setGateway(InetAddress gateway);
	
	void setMacAddress(byte[] mac);
	
	void addDNS(InetAddress dnsServer);
	
	/**
	 * How the interface gets its address; UNKNOWN covers any other case.
	 */
	public enum Type {
		DHCP,
		DHCP_WITH_STATIC_IP,
		STATIC,
		PPP,
		UNKNOWN
	}
}
