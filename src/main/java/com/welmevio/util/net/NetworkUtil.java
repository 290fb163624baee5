package com.welmevio.util.net;

import com.welmevio.os.OSManager;
import com.welmevio.os.OSUtil;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.util.ByteUtil;

import edazdarevic.commons.net.CIDRUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dramerio.framework.service.ServiceManager;
import net.dramerio.framework.service.services.SchedulerService;
import net.dramerio.util.HexStringX;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;

/**
 * Network util class.
 */
public class NetworkUtil {
	private final static ClassLog log = ClassLog.getClassLog(NetworkUtil.class.getSimpleName());
	
	/**
	 * Used to format mac address.
	 */
	public final static char MAC_ADDRESS_SEPARATOR = ':';

	/**
	 * The address the project's servers listen on, from the system property "bindAddress"; null
	 * (every interface) when it is unset.
	 */
	public static InetAddress getBindAddress() throws UnknownHostException {
		String address = System.getProperty("bindAddress");
		return address == null ? null : InetAddress.getByName(address);
	}

	/**
	 * Default telnet port.
	 */
	public static int TELNET_PORT = 23;
	
	/**
	 * Ipv4 address regex.
	 */
	public static Pattern IPV4_ADDRESS =
			Pattern.compile("^(\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b).*$");
	
	/**
	 * Ipv4 hostname regex.
	 */
	public static Pattern IPV4_HOSTNAME = 
	        Pattern.compile("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$");
	
	/**
	 * Return the local address.
	 *  
	 * @return the local host address.
	 * @throws UnknownHostException if the local host cannot be resolved.
	 */
	static public String getLocalAddress() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress();
	}
	
	/**
	 * Return an Ipv4 address from a string address.
	 * 
	 * @param ipv4 address to parse.
	 * @return Ipv4 address.
	 */
	public static InetAddress ipv4FromString(String ipv4) throws UnknownHostException {
		if (ipv4 != null) {
            Matcher m = IPV4_ADDRESS.matcher(ipv4);
            if (m.find()) {
                return InetAddress.getByName(m.group(1));
            }
		}
		
		return null;
	}
	
	/**
	 * Check if a string is an Ipv4 address or a hostname.
	 * 
	 * @param ipv4 address to validate.
	 * @return true if the string is an Ipv4 address or a hostname.
	 */
	public static boolean validateIPv4FromString(String ipv4) throws UnknownHostException {
		if (ipv4 != null) {
            Matcher m = IPV4_ADDRESS.matcher(ipv4);
            if (m.find()) {
            	return true;
            }
            
            m = IPV4_HOSTNAME.matcher(ipv4);
            if (m.find()) {
            	return true;
            }
		}
		
		return false;
	}
	    
	/**
	 * Return an Ipv4 address from a string address.
	 * 
	 * @param address address to parse.
	 * @return the ipv4 address.
	 */
	public static byte[] addressFromString(String address) 
	{
		List<Byte> bytes = new ArrayList<Byte>();
		StringTokenizer st = new StringTokenizer(address, ".");
		while (st.hasMoreTokens()) {
			try {
				String t = st.nextToken();
				bytes.add((byte) Short.parseShort(t));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		byte bb[] = new byte[bytes.size()];
		int index = 0;
		for (Byte b : bytes) {
			bb[index++] = b;
		}
		
		return bb;
	}
	
	/**
	 * Return an Ipv4 address from a hex string address.
	 * Example:
	 * 
	 * 	0A.00.FF.01 gives 10.0.255.1
	 * 
	 * @param address address to parse. 
	 * @return the ipv4 address.
	 */
	public static byte[] addressFromHexString(String address) 
	{
		List<Byte> bytes = new ArrayList<Byte>();
		StringTokenizer st = new StringTokenizer(address, ".");
		while (st.hasMoreTokens()) {
			try {
				bytes.add((byte) HexStringX.getIntFromPairOfChars(st.nextToken()));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		byte bb[] = new byte[bytes.size()];
		int index = 0;
		for (Byte b : bytes) {
			bb[index++] = b;
		}
		
		return bb;
	}

	/**
	 * Return the ipv4 ip int value as a string address (xx.xx.xx.xx).
     *
	 * @param 	i ip address.
	 * @return 	return the ipv4 ip int value as a string address (xx.xx.xx.xx).
     */
	public static String intToIp(int i) {
		return ((i >> 24) & 0xFF) + "." +
	                ((i >> 16) & 0xFF) + "." +
	                ((i >> 8) & 0xFF) + "." +
	                ( i & 0xFF) ;
	}
	
	/**
	 * Return the ipv4 ip int value from a string address (xx.xx.xx.xx).
     *
	 * @param 	ip ip string address.
	 * @return 	the ipv4 ip int value from a string address (xx.xx.xx.xx).
     */
	public static int ipToInt(String ip) {
		StringTokenizer st = new StringTokenizer(ip, ".");
		int offset = 24;
		int value = 0;
		while (st.hasMoreTokens()) {
			value = value + (Integer.parseInt(st.nextToken()) << offset);
			offset = offset - 8; 
		}
		
		return value;
	}
	
	/**
	 * @see #ping(String, int)
	 */
	public static boolean ping(String ip) {
		return ping(ip, 4000);
	}
	
	/**
	 * Ping method.
	 *  
	 * @param 	ip ip address to ping.
	 * @param	timeout ping timeout in millis.
	 * @return 	true if ping OK.
	 */
	public static boolean ping(String ip, int timeout) {
		if (ip == null) {
			return false;
		}
		
		if (OSUtil.IS_LINUX && !OSUtil.isRootUser()) {
			try {
				if (isLocalAddress(NetworkUtil.ipv4FromString(ip))){
					return pingReal(ip, timeout);
				}
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			// On Linux without root, any address outside the local subnets ends here with an
			// unchecked exception rather than false, so callers must be ready to catch it.
			throw new RuntimeException("METHOD_WILL_FAIL_FOR_NON_ROOT_USERS_IN_LINUX");
		}
		
		return pingReal(ip, timeout);
	}
	
	/**
	 * Ping method.
	 * 
	 * @param ip ip to ping.
	 * @param timeout ping timeout.
	 * @return true if ping OK.
	 */
	private static boolean pingReal(String ip, int timeout) {
		try {
			return InetAddress.getByName(ip).isReachable(timeout);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Format a binary address to a string address.
	 *  
	 * @param address address to format. 
	 * @return the formatted address.
	 */
	public static String toFormattedString(byte address[]) 
	{
		return toFormattedString(address, false);
	}

	/**
	 * Format a binary address to a string address.
	 *  
	 * @param address address to format. 
	 * @param hex format in hex or not.
	 * @return the formatted address.
	 */
	public static String toFormattedString(byte address[], boolean hex) 
	{
		return toFormattedString(address, hex, MAC_ADDRESS_SEPARATOR);
	}
	
	/**
	 * Format a binary address to a string address.
	 *  
	 * @param address address to format. 
	 * @param hex format in hex or not.
	 * @param separator separator between octets.
	 * @return the formatted address.
	 */
	public static String toFormattedString(byte address[], boolean hex, char separator) 
	{
		StringBuffer sb = new StringBuffer("");
		if (address == null) {
			return "";
		}
		
		for (byte b : address) {
			if (hex) {
				sb.append(HexStringX.printHex(b));
			}
			else {
				sb.append(HexStringX.getUnsignedByteValue(b));
			}
			
			sb.append(separator);
		}
		
		// Drops the separator after the last octet, e.g. {10,0,255,1} in decimal gives
		// "10:0:255:1". An empty array gives "".
		if (sb.length() > 1) {
			return sb.substring(0, sb.length() - 1);
		}
		
		return sb.toString();
	}

	/**
	 * Format a binary address to a string address and write to output stream.
	 *  
	 * @param address address to format.
	 * @param hex format in hex or not.
	 * @param os stream to export.
	 * @return total output bytes of octets.
	 * 
	 * @throws IOException
	 * @see #exportFormattedString(byte[], boolean, char, OutputStream)
	 */
	public static int exportFormattedString(byte address[], boolean hex, OutputStream os) throws IOException
	{
		return exportFormattedString(address, hex, MAC_ADDRESS_SEPARATOR, os);
	}
	
	/**
	 * Format a binary address to a string address and write to output stream.
	 *  
	 * @param address address to format.
	 * @param hex format in hex or not.
	 * @param separator octets separator.
	 * @param os stream to export.
	 * @return total output bytes of octets.
	 * 
	 * @throws IOException if problems exporting data.
	 */
	public static int exportFormattedString(byte address[], boolean hex, char separator, OutputStream os) throws IOException 
	{
		if (address == null) {
			return 0;
		}
		
		int counter = 0;
		for (byte b : address) {
			if (hex) {
				counter += HexStringX.exportHex(b, os);
			}
			else {
				counter += ByteUtil.exportAsASCII(HexStringX.getUnsignedByteValue(b), os);
			}
			
			// Unlike toFormattedString, a separator follows every octet, the last one too, and
			// each adds one to the returned count. OutputStream.write(int) keeps only the low 8
			// bits of the char.
			os.write(separator);
			counter++;
		}
		
		return counter;
	}
	
	/**
	 * Format a binary address to a string address.
	 *  
	 * @param address address to format. 
	 * @param hex format in hex or not.
	 * @param separator the separator.
	 * 
	 * @return the formatted address.
	 */
	public static String toFormattedString(byte address[], boolean hex, String separator) 
	{
		StringBuffer sb = new StringBuffer("");
		if (address == null) {
			return "";
		}
		
		for (byte b : address) {
			if (hex) {
				sb.append(HexStringX.printHex(b));
			}
			else {
				sb.append(HexStringX.getUnsignedByteValue(b));
			}
			
			sb.append(separator);
		}
		
		// With an empty separator nothing is stripped, so no octet loses a character.
		if (sb.length() > 1 && separator != null && separator.length() > 0) {
			return sb.substring(0, sb.length() - separator.length());
		}
		
		return sb.toString();
	}

	/**
	 * Return the broadcast address from a local address.
	 * 
	 * @param local local address.
	 * @return the broadcast address.
	 */
	public static InetAddress toBroadcastAddress(InetAddress local) throws UnknownHostException {
		return InetAddress.getByAddress(new byte[] {local.getAddress()[0], local.getAddress()[1], local.getAddress()[2], (byte) 0xFF});
	}
	
	/**
	 * Return if the address is a loopback address or not.
	 * 
	 * @param address address to analyze.
	 * @return true if is a loopback address.
	 */
	public static boolean isLoopback(InetAddress address) {
		if (address == null) {
			return false;
		}
		
		// Only the first octet is checked, so any 127.x.x.x counts. IPv6 ::1 starts with 0 and
		// gives false.
		return address.getAddress()[0] == 127;
	}

	/**
	 * Return the prefix of a subnet address.
	 * 
	 * @param address subnet address.
	 * @return the prefix for the subnet mask.
	 */
	public static int getPrefixFromSubnet(InetAddress address) {
		if (address == null) {
			return -1;
		}
		
		if (address instanceof Inet4Address) {
			byte bb[] = address.getAddress();
			int prefix = 32;
			for (int i = 3; i >= 0; i--) {
				if (bb[i] == 0) {
					prefix -= 8;
				}
				else {
					for (int j = 7; j >= 0; j--) {
						if (((bb[i] >> j) & 0x01) == 0) {
							prefix--;						
						}
					}
				}
			}

			return prefix;
		}
		else {
			throw new RuntimeException("Address scheme not supported: " + address);
		}
	}

	/**
	 * Return the gateway address for an address in the same subnet.
	 * 
	 * @param address address to get the gateway.
	 * @return the gateway address.
	 */
	public static InetAddress getGatewayForAddress(InetAddress address) throws UnknownHostException {
		if (address instanceof Inet4Address) {
			byte bb[] = address.getAddress();
			bb[3] = 0x01;
			return InetAddress.getByAddress(bb);
		}
		else {
			throw new RuntimeException("Address scheme not supported: " + address);
		}
	}

	/**
	 * Return the subnet from a prefix.
	 * 
	 * @param prefix prefix.
	 * @param def default prefix.
	 * @return the subnet address.
	 */
	static public InetAddress getIPv4SubNetFromPrefix(int prefix, int def) {
		// Only 1 to 31 is built directly; 0 and 32 fall back to def when def is 8 to 28, or to 24
		// otherwise. The recursive call always hits this branch, so it ends.
		if (prefix > 0 && prefix < 32) {
			try {
				byte[] mask = new byte[4];
				
				if (prefix < 8) {
					mask[0] = (byte) (256.0 - Math.pow(2, 8 - prefix));
					mask[1] = (byte) 0;
					mask[2] = (byte) 0;
					mask[3] = (byte) 0;
				} 
				else if (prefix < 16) {
					mask[0] = (byte) 0xff;
					mask[1] = (byte) (256.0 - Math.pow(2, 16 - prefix));
					mask[2] = (byte) 0;
					mask[3] = (byte) 0;
				}
				else if (prefix < 24) {
					mask[0] = (byte) 0xff;
					mask[1] = (byte) 0xff;
					// Example for prefix 20: 256 - 2^4 = 240, giving 255.255.240.0. Prefix 8 takes
					// the branch above and gives 256 - 2^8 = 0, so 255.0.0.0.
					mask[2] = (byte) (256.0 - Math.pow(2, 24 - prefix));
					mask[3] = (byte) 0;
				}
				else if (prefix < 32) {
					mask[0] = (byte) 0xff;
					mask[1] = (byte) 0xff;
					mask[2] = (byte) 0xff;
					mask[3] = (byte) (256.0 - Math.pow(2, 32 - prefix));
				}
				
				return InetAddress.getByAddress(mask);
			}
			catch (Exception e) {
				log.error("", e);
				return null;
			}
		}
		else {
			log.warn("getSubNetFromPrefix() unsupported prefix: " + prefix);
			
			if (def >= 8 && def <= 28) {
				return getIPv4SubNetFromPrefix(def, def);
			}
			else {
				log.warn("getSubNetFromPrefix() unsupported default prefix: " + def);
				return getIPv4SubNetFromPrefix(24, 24);
			}
		}
	}

	/**
	 * Parse mac address.
	 * 
	 * @param mac mac from a output. 
	 * @return mac address.
	 */
	 public static byte[] macFromFormattedString(String mac)
	 {
		if (mac == null || ObjectHelper.isVoid(mac)) {
			return null;
		}

		mac = StringUtil.btrim(mac);
		
		StringTokenizer st = null;
		// The separator is the first of . , : - _ found in the text. A MAC with no separator, such
		// as 001122334455, returns null.
		if (mac.contains(".")) {
			st = new StringTokenizer(mac, ".");
		}
		else if (mac.contains(",")) {
			st = new StringTokenizer(mac, ",");
		}
		else if (mac.contains(":")) {
			st = new StringTokenizer(mac, ":");
		}
		else if (mac.contains("-")) {
			st = new StringTokenizer(mac, "-");
		}
		else if (mac.contains("_")) {
			st = new StringTokenizer(mac, "_");
		}

		if (st == null) {
			log.warn("macFromFormattedString() unknown mac address format: " + mac);
			return null;
		}
		
		try {
			byte bb[] = new byte[6];
			// Only the first six tokens are read; extra tokens are ignored, and fewer than six
			// throw and end as null.
			bb[0] = HexStringX.getByteFromHexString(st.nextToken());
			bb[1] = HexStringX.getByteFromHexString(st.nextToken());
			bb[2] = HexStringX.getByteFromHexString(st.nextToken());
			bb[3] = HexStringX.getByteFromHexString(st.nextToken());
			bb[4] = HexStringX.getByteFromHexString(st.nextToken());
			bb[5] = HexStringX.getByteFromHexString(st.nextToken());
			
			return bb;
		}
		catch (Exception e) {
			log.warn("macFromFormattedString() error parsing mac address: " + mac + ". Error msg: " + e.getMessage());
			return null;
		}
	 }
	 
	 /**
	  * Check if an address is valid.
	  * 
	  * @param path path to validate.
	  * @return true if the address is valid.
	  */
	 public static boolean isValidAddress(String path)
	 {
		if (ObjectHelper.isVoid(path)) {
			return false;
		}
		 
		try {
			// For a host name this can block on a DNS lookup.
			InetAddress.getByName(path);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	 }
	 
	 /**
	  * Check if port is available.
	  * 
	  * @param port port to validate.
	  * @param timeout socket timeout.
	  * @return true if the port is available.
	  */
	 public static boolean isPortAvailable(int port, int timeout)
	 {
		if (port != 80 && (port < 1024 || port > 99999)) {
			throw new IllegalArgumentException("Invalid start port: " + port);
		}
			 
		ServerSocket ss = null;
		DatagramSocket ds = null;
		try {
			ss = new ServerSocket(port);
			ss.setSoTimeout(timeout);
			ss.setReuseAddress(true);
			
			// Both a TCP and a UDP socket must bind the port for a true result; any bind failure,
			// including a port above 65535 that passes the range check, ends as false.
			ds = new DatagramSocket(port);
			ds.setReuseAddress(true);
			ds.setSoTimeout(timeout);
			
			// Both sockets are closed in the finally block before the caller sees true, so the
			// port is free again and another process can take it at any moment.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ds != null) {
				ds.close();
			}
			
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return false;
	 }
	 
	 /**
	  * Return if an address1 belongs to the same subnet than other address.
	  * @param address1 reference address.
	  * @param address2 address to test.
	  * @param mask address mask.
	  * 
	  * @return true if both addresses belongs to the same subnet.
	  */
	public static boolean isLocalAddress(InetAddress address1, InetAddress address2, InetAddress mask) {
		if (address1 == null || address2 == null || mask == null) {
			return false;
		}
		
		byte[] a1 = address1.getAddress();
		byte[] a2 = address2.getAddress();
		byte[] m = mask.getAddress();
		
		for (int i = 0; i < a1.length; i++) {
			if ((a1[i] & m[i]) != (a2[i] & m[i])) {
				return false;
			}
		}
		
		return true;
	}
	 
	/**
	 * Return if an address is a local address.
	 * 
	 * @param address address to test.
	 * @return true if is localhost address.
	 * 
	 * @throws IOException in case of communication problems.
	 */
	static public boolean isLocalAddress(InetAddress address) throws SocketException, UnknownHostException {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface interf = interfaces.nextElement();
            if (interf.isUp() && !interf.isLoopback()) {
				for (InterfaceAddress ifaceAddress : interf.getInterfaceAddresses()) {
				 	CIDRUtils cidrUtils = new CIDRUtils(ifaceAddress.getAddress(), ifaceAddress.getNetworkPrefixLength());
				 	if (cidrUtils.isInRange(address)) {
				 		return true;
				 	}
				}
            }
        }
		
		return false;
	}
	
	/**
	 * Return if an address is a host address.
	 * 
	 * @param address address to test.
	 * @return true if is host address.
	 * 
	 * @throws IOException in case of communication problems.
	 */
	static public boolean isHostAddress(InetAddress address) throws SocketException, UnknownHostException {
        // Any link-local address, such as 169.254.x.x, counts as a host address without checking
        // the interfaces.
        boolean ret = address.isLoopbackAddress() || address.isLinkLocalAddress();
        if (ret) {
        	// Loop back or link local.
        	return true;
        }
        
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface interf = interfaces.nextElement();
            if (interf.isUp() && !interf.isLoopback()) {
                Enumeration<InetAddress> addresses = interf.getInetAddresses();
    			while (addresses.hasMoreElements()) {
    			    InetAddress add = addresses.nextElement();
                    if (addressEquals(address, add)) {
                    	return true;
                    }
    			}
            }
        }
       
        return false;
	}
	
	/**
	 * Return if an address is a local address.
	 * 
	 * @param addr address to test.
	 * @return true if is localhost address.
	 * 
	 * @throws IOException in case of communication problems.
	 */
	static public boolean isLocalhost(String addr) throws UnknownHostException {
		// Only dotted-quad literals are parsed here; host names are not resolved.
		InetAddress address = ipv4FromString(addr);
		return address != null && isLocalhost(address);
	}
	
	/**
	 * Return if an address is a localhost address.
	 * 
	 * @param addr address to test.
	 * @return true if is localhost address.
	 */
	static public boolean isLocalhost(InetAddress addr) {
        // Check if the address is a valid special local or loop back
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
            return true;
        }
        
        // Check if the address is defined on any interface
        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

	/**
	 * Return the mac address from a datagram packet.
	 *  
	 * @param received packet to analyze.
	 * @return mac address from a UDP broadcast packet.
	 */
	public static byte[] getMacAddress(DatagramPacket received) {
		// Minimum packet size.
		if (received.getLength() >= 30) {
			byte mac[] = new byte[6];
			System.arraycopy(received.getData(), 24, mac, 0, mac.length);
			return mac;
		}
		
		return null;
	}
	
	/**
	 * Return the mac address as a string.
	 *  
	 * @param macAddress raw mac address. Example: 8F00112233
	 * @return a formatted address (85:34:56:78:90:AB).
	 */
	public static String getMacAddress(byte[] macAddress) {
		return NetworkUtil.toFormattedString(macAddress, true);
	}
	
	/**
	 * Return the mac address as a string.
	 *  
	 * @param macAddress raw mac address. Example: 8F00112233
	 * @param separator mac octet separator.
	 * @return a formatted address (85:34:56:78:90:AB)
	 */
	public static String getMacAddress(byte[] macAddress, char separator) {
		return NetworkUtil.toFormattedString(macAddress, true, separator);
	}
	
	public static String addressToString(InetAddress address) {
		if (address == null) {
			return null;
		}
		
		String s = address.toString();
		// InetAddress.toString gives "name/literal"; the slash is removed only when no host name
		// is known, so a named address keeps both parts.
		if (s.startsWith("/")) {
			return s.substring(1);
		}
		
		return s;
	}
	
	/**
	 * Return a collection of addresses as a string separated by comma.
	 * E.g. "192.168.0.1,224.0.0.1"
	 * 
	 * @param addresses collection of addresses.
	 * @return a given collection of address as a string list.
	 */
	public static String addressToString(Collection<InetAddress> addresses) {
		// Null or empty input gives null rather than an empty string.
		if (addresses == null || addresses.size() == 0) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		int size = addresses.size();
		int counter = 0;
		for (Iterator<InetAddress> it = addresses.iterator(); it.hasNext();) {
			InetAddress address = it.next();
			
			sb.append(addressToString(address));
			if (++counter < size) {
				sb.append(',');
			}
		}
		
		return sb.toString();
	}

	public static boolean addressEquals(InetAddress address, InetAddress address2) {
		// Only the raw address bytes are compared; host names play no part.
		return ByteUtil.isEquals(address.getAddress(), 0, address.getAddress().length, address2.getAddress());
	}

	public static boolean isBroadcastAddress(InetAddress remote) {
		byte[] bb = remote.getAddress();
		for (int i = 0; i < bb.length; i++) {
			if (bb[i] != ((byte) 0xFF)) {
				return false;
			}
		}
		
		return true;
	}

	public static boolean isSocketOpened(InetAddress address, int port, int timeout) {
		Socket s = new Socket();
		try {
			// True only when a TCP connect completes within timeout; the socket is closed right
			// away. A timeout of 0 waits without limit.
			s.connect(new InetSocketAddress(address, port), timeout);
			
		} catch (SocketTimeoutException e) {
			return false;
		} catch (ConnectException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}

	public static boolean isInSameNetwork(InetAddress address, InetAddress network, InetAddress mask) {
		if (address == null || network == null) {
			return false;
		}
		
		byte[] a1 = address.getAddress();
		byte[] a2 = network.getAddress();
		byte[] m = mask.getAddress();
		
		for (int i = 0; i < a1.length; i++) {
			if ((a1[i] & m[i]) != (a2[i] & m[i])) {
				return false;
			}
		}
		
		return true;
	}

	public interface InternetCallback {
		public void onError(String errorMsg);
		public void callback(InternetAccess internetAccess);
	}
	
	private static ScheduledFuture task;
	public static synchronized void haveInternetAccessWithCallback(final int timeout, final InternetCallback callback) {
		final SchedulerService ss = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
		if (ss != null) {
			// Only one check runs at a time; a second request while the task is pending gets
			// onError on the caller's thread.
			if (task != null && !(task.isDone() || task.isCancelled())) {
				callback.onError("Task already running");
			}
			else {
				// The result is delivered later, through callback, on the scheduler's thread.
				task = ss.scheduleTask(new Callable() {
					@Override
					public Object call() throws Exception {
						callback.callback(NetworkUtil.haveInternetAccess(timeout));
						return null;
					}
				
				}, 0, TimeUnit.MILLISECONDS);
			}
		}
		else {
			callback.onError("SchedulerService not found");
		}
	}

	public static boolean estimateInternetAccess(int timeout) {
		// On Linux without root, ping throws for non-local addresses, so this path tests TCP port
		// 53 instead, always with a fixed 1000 ms that ignores timeout.
		if (OSUtil.IS_LINUX && !OSUtil.isRootUser()) {		
			try {
				if (isSocketOpened(InetAddress.getByName(GOOGLE_DNS_1), 53, 1000)) {
					return true;
				}
				
				return isSocketOpened(InetAddress.getByName(GOOGLE_DNS_2), 53, 1000);
				
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return true;
			}
		}
		else {
			// The timeout is split between the two pings, e.g. 4000 gives 2000 ms each.
			if (ping(GOOGLE_DNS_1, timeout / 2)) {
				return true;
			}
			
			return ping(OPEN_DNS_1, timeout / 2);
		}
	}

	public static final String GOOGLE_DNS_1 = "8.8.8.8";
	public static final String GOOGLE_DNS_2 = "8.8.4.4";
	
	public static final String OPEN_DNS_1 = "208.67.222.222";
	public static final String OPEN_DNS_2 = "208.67.220.220";
	
	public static final String LEVEL_3_DNS = "209.244.0.3";
	
	public static final String GOOGLE_URL = "www.google.com";
	public static final String BING_URL = "www.bing.com";
	public static final String BAIDU_URL = "www.baidu.com";
	
	private static final String [] DNS_SERVERS = new String[] {GOOGLE_DNS_1, GOOGLE_DNS_2, OPEN_DNS_1, OPEN_DNS_2};

	public static  enum InternetAccess {
		NO,
		/**
		 * A DNS server port answered but no web host could be reached by name on port 80.
		 */
		YES_WITHOUT_DNS,
		YES,
	}
	
	public static InternetAccess haveInternetAccess(int timeout) {
		return haveInternetAccessReal(
				new String [] {GOOGLE_URL, BING_URL, BAIDU_URL},
				new String [] {OPEN_DNS_1, GOOGLE_DNS_1, LEVEL_3_DNS},
				timeout);
	}
	
	/**
	 * Runs in two stages: a TCP connect to port 53 on literal DNS server addresses, which needs no
	 * name lookup, then a name lookup plus a TCP connect to port 80. Each connect can take up to
	 * timeout, so with three of each and timeout 1000 the call can last about 6 s plus lookup
	 * time.
	 */
	private static InternetAccess haveInternetAccessReal(String [] webs, String [] dnss, int timeout) {
		InternetAccess ret = InternetAccess.NO;

		if (dnss != null) {
			for (String dns : dnss) {
				try {
					if (isSocketOpened(InetAddress.getByAddress(addressFromString(dns)), 53, timeout)) {
						ret = InternetAccess.YES_WITHOUT_DNS;
						break;
					}
				} catch (UnknownHostException e) {
					continue;
				}
			}
		}
		
		// No DNS server port answered, so the web stage is skipped.
		if (InternetAccess.NO.equals(ret)) {
			return ret;
		}
		
		OSManager.getGlobal().getNetworkManager().getDevices(new NetworkManagement.DeviceFilter() {
			@Override
			public boolean accepts(NetworkSettings settings) {
				return settings.isActive() && !settings.isVirtual();
			}
		});
		
		ret = InternetAccess.YES_WITHOUT_DNS;
		
		if (webs != null) {
			for (String url : webs) {
				try {
					InetAddress address = InetAddress.getByName(url);
					if (isSocketOpened(address, 80, timeout)) {
						// The first web host that resolves and accepts port 80 gives YES; if none
						// does, the result stays YES_WITHOUT_DNS.
						return InternetAccess.YES;
					}
				} catch (UnknownHostException e) {}
			}
		} 
		
		return ret;
	}
	
	public static void main(String[] args) {
		try {
			// Addresses given as arguments are probed instead of the public DNS servers.
			if (args.length == 0)
				System.out.println(haveInternetAccess(1000));

			System.out.println(haveInternetAccessReal(
					   null,  
					   args.length > 0 ? args : new String [] {NetworkUtil.OPEN_DNS_1}, 
					   1000
					   ));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
