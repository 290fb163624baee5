/*
 * Describes an NTP server by its address and whether it names a pool, and can be written to and
 * read from an XMap.
 */
package com.welmevio.util.net;

import net.dramerio.util.xmap.XMLMarshallable;

public interface NTPServer extends XMLMarshallable{

	String getAddress();
	
	boolean isPool();
}
