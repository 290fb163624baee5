/*
 * Sets name, description, MAC, derived interfaces and NTP servers on a settings object, with two
 * clear operations.
 */
package com.welmevio.util.net;

public interface NetworkSettingsSetter {

	void setName(String name);
	
	void setDesc(String desc);
	
	void addDerivedInterface(NetworkSettings iface);
	
	void addNTPServer(String server);
	
	void setMac(byte[] mac);
	
	void clear();

	void clearNTPServers();
}
