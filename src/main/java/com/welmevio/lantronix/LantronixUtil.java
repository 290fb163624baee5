package com.welmevio.lantronix;

import com.welmevio.util.ByteUtil;
import com.welmevio.util.RegexpUtil;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;
import com.welmevio.util.net.TelnetConversation;
import com.welmevio.util.net.VersionedTelnetConversation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import net.dramerio.util.HexStringX;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Used to communicate with Lantronix various models.
 */
public class LantronixUtil
{
	public static int PORT = 30718;

	public static enum Devices
	{
		MATCHPORT_AR,
		MATCHPORT_BG,
		MATCHPORT_NR,
		XPORT
	};

	private static final ClassLog log = ClassLog.getClassLog("[LANTRONIX]");
	
	public static final String REMOTE_ADDRESS = "REMOTE_ADDRESS";

	public static final String MATCHPORT_AR = "MATCHPORT_AR";
	public static final String MATCHPORT_BG = "MATCHPORT_BG";
	/**
	 * Differs in case from Devices.XPORT.toString(), which is the value the port-selection checks
	 * compare against.
	 */
	public static final String XPort = "XPort";

	public static final String DEFAULT_MODEL = MATCHPORT_AR;
	

	/**
	 * Reboots the device using the TELNET port.
	 * @param model Model of the device. One of 'MATCHPORT_AR', 'MATCHPORT_BG'.
	 * @param host IP address of the device.
	 * @return True if device responds as expected (enable), it returns false otherwise. 
	 */
	public static boolean reboot(String model, String host)
	{
		return reboot(model, host, NetworkUtil.TELNET_PORT);
	}
	
	/**
	 * Reboots the device.
	 * @param model Model of the device. One of 'MATCHPORT_AR', 'MATCHPORT_BG'.
	 * @param host IP address of the device.
	 * @param port Port number.
	 * @return True if device responds as expected (enable), it returns false otherwise. 
	 */
	public static boolean reboot(String model, String host, int port)
	{
		try
		{
			// The conversation is looked up by name, e.g. "REBOOT_MATCHPORT_AR", so the model must
			// match a stored conversation. A null model throws inside the try and ends as false.
			VersionedTelnetConversation tc = VersionedTelnetConversation.load("REBOOT_" + model.toUpperCase(), host, port);
			// A null from connect or execute means the device did not answer as the conversation
			// expects. Both cases report false rather than throwing.
			if (tc.connect()==null)
				return false;
			if (tc.execute(null)==null)
				return false;
			return true;
		}
		catch (Exception e)
		{
			log.error("enableSerialFlush() error executing operation: " + e.getMessage());
			if (log.isDebugEnabled()) log.debug("", e);
			return false;
		}
	}

	
	/**
	 * Enables serial flush for the device.
	 * @param model Model of the device. One of 'MATCHPORT_AR' or 'MATCHPORT_BG'.
	 * @param host IP address of the device.
	 * @return True if device responds as expected (enable), it returns false otherwise. 
	 */
	public static boolean enableSerialFlush(String model, String host)
	{
		// BG and NR are reached on port 9999 and every other model on the TELNET port. The match
		// is against the enum names, so the model must be spelled exactly "MATCHPORT_BG" or
		// "MATCHPORT_NR".
		if (Devices.MATCHPORT_BG.toString().equals(model) || Devices.MATCHPORT_NR.toString().equals(model))
			return enableSerialFlush(model, host, 9999);
		else
		return enableSerialFlush(model, host, NetworkUtil.TELNET_PORT);
	}
	
	/**
	 * Enables serial flush for the device.
	 * @param model Model of the device. One of 'MATCHPORT_AR' or 'MATCHPORT_BG'.
	 * @param host IP address of the device.
	 * @param port TCP port used to communicate with this device.
	 * @return True if device responds as expected (enable), it returns false otherwise. 
	 */
	public static boolean enableSerialFlush(String model, String host, int port)
	{
		try
		{
			VersionedTelnetConversation tc = VersionedTelnetConversation.load("ENABLE_FLUSH_" + model.toUpperCase(), host, port);
			if (tc.connect()==null)
				return false;
			if (tc.execute(null)==null)
				return false;
			return true;
		}
		catch (Exception e)
		{
			log.error("enableSerialFlush() error executing operation: " + e.getMessage());
			if (log.isDebugEnabled()) log.debug("", e);
			return false;
		}
	}
	
	public static boolean setBaudrate(String model, String host, Map<String, Object> ctx)
	{
		// BG, NR and XPORT use port 9999. XPORT is matched by the enum name "XPORT", not by the
		// XPort constant "XPort", so passing "XPort" selects the TELNET port.
		if (MATCHPORT_BG.equals(model) || 
				Devices.MATCHPORT_NR.toString().equals(model) ||
				Devices.XPORT.toString().equals(model))
			return setBaurate(model, host, 9999, ctx);
		else
			return setBaurate(model, host, NetworkUtil.TELNET_PORT, ctx);
	}
	
	/**
	 * Sets the baudrate of the device.
	 * @param model Model of the device. One of 'MATCHPORT_AR' or 'MATCHPORT_BG'.
	 * @param host IP address of the device.
	 * @param port TCP port used to communicate with this device.
	 * @param ctx Parameters needed to enable command.
	 * @return True if device responds as expected (enable), it returns false otherwise. 
	 */
	public static boolean setBaurate(String model, String host, int port, Map<String, Object> ctx)
	{
		try
		{
			VersionedTelnetConversation tc = VersionedTelnetConversation.load("SET_BAUDRATE_" + model.toUpperCase(), host, port);
			if (tc.connect()==null)
				return false;
			
			if (tc.execute(ctx)==null)
				return false;
			
			return true;
		}
		catch (Exception e)
		{
			log.error("enableSerialFlush() error executing operation: " + e.getMessage());
			if (log.isDebugEnabled()) log.debug("", e);
			return false;
		}
	}

	public static boolean setPassword(String model, String host, Map<String, Object> ctx)
	{
		int port=0;
		// Same port rule as setBaudrate: BG, NR and XPORT get 9999, anything else gets the TELNET
		// port.
		if (MATCHPORT_BG.equals(model) || 
				Devices.MATCHPORT_NR.toString().equals(model) ||
				Devices.XPORT.toString().equals(model))
			port = 9999;
		else 
			port = NetworkUtil.TELNET_PORT;
	
		try
		{
			VersionedTelnetConversation tc = VersionedTelnetConversation.load("SET_PASSWORD_" + model.toUpperCase(), host, port);
			if (tc.connect()==null)
				return false;
			
			if (tc.execute(ctx)==null)
				return false;
			
			return true;
		}
		catch (Exception e)
		{
			log.error("enableSerialFlush() error executing operation: " + e.getMessage());
			if (log.isDebugEnabled()) log.debug("", e);
			return false;
		}
	}
	

	/**
	 * Returns network configuration of the device.
	 * @param model Model string of the device (e.g.: "BG").
	 * @param host Host IP address of the device.
	 * @return Network settings currently assigned to device.
	 */
	public static NetworkSettings getNetworkSettings(String model, String host)
	{
		return getNetworkSettings(model, host, NetworkUtil.TELNET_PORT);
	}
	
	/**
	 * Returns network configuration of the device.
	 * @param model Model string of the device (e.g.: "BG").
	 * @param host Host IP address of the device.
	 * @param port TCP port used to communicate.
	 * @return Network settings currently assigned to device.
	 */
	public static NetworkSettings getNetworkSettings(String model, String host, int port)
	{
		try
		{
			VersionedTelnetConversation tc = VersionedTelnetConversation.load("GET_NETWORK_" + model.toUpperCase(), host, port);
			if (tc.connect()==null)
				return null;
			return (NetworkSettings)tc.execute(null);
		}
		catch (Exception e)
		{
			log.error("getNetworkSettings() error executing operation: " + e.getMessage());
			if (log.isDebugEnabled()) log.debug("", e);
			return null;
		}
	}


	/**
	 * Sets the IP configuration of the device using {@link NetworkUtil#TELNET_PORT}.
	 * @param model Model of the device. One of 'AR', 'BG'.
	 * @param ns Network configuration to set to the device (current network configuration is overwritten).
	 * @param host Host currently assigned to the device.
	 * @return True if the network configuration was successfully replaced. False otherwise.
	 */
	public static boolean setNetworkSettings(String model, NetworkSettings ns, String host)
	{
		return setNetworkSettings(model, ns, host, NetworkUtil.TELNET_PORT);
	}
	
	/**
	 * Sets the IP configuration of the device using the port <code>port</code>.<br>
	 * <b>NOTE:</b> DHCP is not supported for the BG model.
	 */
	public static boolean setNetworkSettings(String model, NetworkSettings ns, String host, int port)
	{
		try
		{
			Map<String, Object> params = new HashMap<String, Object>();
			// This method expects the short codes "AR" and "BG", not the MATCHPORT_ names the
			// other methods take. The conversation name becomes e.g. "SET_NETWORK_AR".
			if ("AR".equals(model.toUpperCase()))
			{
				params.put("dhcp", NetworkSettings.Type.DHCP.equals(ns.getType())?"enable":"disable");
				params.put("bootp", "disable");
				params.put("ip", ns.getAddress().getHostAddress() + "/" + NetworkUtil.getPrefixFromSubnet(ns.getMask()));
			}
			else if ("BG".equals(model.toUpperCase()))
			{
				if (NetworkSettings.Type.DHCP.equals(ns.getType()))
				{
					// This throw and the unsupported-model throw are caught below, so the caller
					// only ever sees false.
					throw new RuntimeException("DHCP is not currently supported in model: " + model);
				}
				else
				{
					String ip = ns.getAddress().getHostAddress();
					// The address is split into four octet parameters, ip1 to ip4. An IPv6 address
					// has no dots, so nextToken fails, the exception is caught, and the method
					// returns false.
					StringTokenizer st = new StringTokenizer(ip, ".");
					params.put("ip1", st.nextToken());
					params.put("ip2", st.nextToken());
					params.put("ip3", st.nextToken());
					params.put("ip4", st.nextToken());
				}
			}
			else
			{
				throw new RuntimeException("Unsupported model: " + model);
			}
			VersionedTelnetConversation tc = VersionedTelnetConversation.load("SET_NETWORK_" + model.toUpperCase(), host, port);
			if (tc.connect()==null)
				return false;
			
			if (tc.execute(params)==null)
				return false;
			
			return true;
		}
		catch (Exception e)
		{
			log.error("setNetworkSettings() error executing operation: " + e.getMessage());
			if (log.isDebugEnabled()) log.debug("", e);
			return false;
		}
	}
	
	/**
	 * Command parsing the network configuration output of an AR device.
	 */
	public static class CommandGetNetworkAR extends TelnetConversation.Command
	{
		/**
		 *   DHCP = enabled/disabled
		 *    IP address : == 169.254.125.170/16 == gateway:   Null
		 */
		Pattern dhcpPattern = Pattern.compile("^.*dhc.*:(.*)$");
		Pattern ipPattern = Pattern.compile("^.*ip address.*:(.*)/.*$");
		Pattern maskPattern = Pattern.compile("^.*ip address.*:.*/(.*)$");
		Pattern gatewayPattern = Pattern.compile("^.*gateway.*:(.*)$");
		
		@Override
		public Object process(String response) throws Exception
		{
			String tmp;
			// Used only as a value holder. Any setting not found in the response is left unset.
			NetworkSettings ns = new DummyNetworkInterface();
			BufferedReader sr = new BufferedReader(new StringReader(response));
			String line = null;
perappline:
			while ((line=sr.readLine())!=null)
			{
				// The patterns are all lowercase, so each line is trimmed and lowercased before
				// matching.
				line = StringUtil.btrim(line).toLowerCase();
				// The DHCP line is tested first on every line. Any line containing "dhc" followed
				// by a colon is taken as the DHCP status.
				tmp = RegexpUtil.findMatch(line, dhcpPattern);
				if (tmp==null)
				{
					tmp = RegexpUtil.findMatch(line, ipPattern);
					if (tmp!=null)
					{
						ns.setAddress(parseAddress(tmp));
					}
					tmp = RegexpUtil.findMatch(line, maskPattern);
					if (tmp!=null)
					{
						// The prefix after the slash is parsed as an int, e.g. "/16" gives 16. A
						// non-numeric value throws NumberFormatException out of process.
						ns.setMask(NetworkUtil.getIPv4SubNetFromPrefix(Integer.parseInt(tmp), 24));
						continue perappline;
					}
					tmp = RegexpUtil.findMatch(line, gatewayPattern);
					if (tmp!=null)
					{
						ns.setGateway(parseAddress(tmp));
						continue perappline;
					}
				}
				else
				{
					// On "enabled" parsing stops, so address, mask and gateway lines that come
					// later are not read for a DHCP device.
					if ("enabled".equals(tmp))
					{
						ns.setType(NetworkSettings.Type.DHCP);
						break;
					}
					else
					{
						ns.setType(NetworkSettings.Type.STATIC);
					}
				}
			}
			return ns;
		}

		/**
		 * Returns null instead of throwing, so an unparseable value leaves the field null. A
		 * non-numeric string triggers a host-name lookup.
		 */
		private InetAddress parseAddress(String tmp)
		{
			try
			{
				return InetAddress.getByName(tmp);
			}
			catch (Exception e)
			{
				if (log.isDebugEnabled()) log.debug("", e);
			}
			return null;
		}
	}

	/**
	 * Command parsing the network configuration output of a BG device.
	 */
	public static class CommandGetNetworkBG extends TelnetConversation.Command
	{
		Pattern dhcpPattern = Pattern.compile("^.*/dhcp/.*$");
		Pattern ipPattern = Pattern.compile("^ip addr ([^,]*),.*$");
		Pattern maskPattern = Pattern.compile("^.*netmask (.*)$");
		Pattern gatewayPattern = Pattern.compile("^.*gateway ([^,]*),.*$");
		
		@Override
		public Object process(String response) throws Exception
		{
			String tmp;
			NetworkSettings ns = new DummyNetworkInterface();
			BufferedReader sr = new BufferedReader(new StringReader(response));
			String line = null;
perappline:
			while ((line=sr.readLine())!=null)
			{
				line = StringUtil.btrim(line).toLowerCase();
				if (ObjectHelper.isVoid(line))
				{
					continue perappline;
				}
				// Any non-empty line containing "dhcp" marks the device as DHCP and ends parsing.
				if (line.contains("dhcp"))
				{
					ns.setType(NetworkSettings.Type.DHCP);
					break;
				}
				else
				{
					// Mask and gateway are searched on the same line as the address. Parsing stops
					// at the first line that matches the address pattern.
					tmp = RegexpUtil.findMatch(line, ipPattern);
					if (tmp!=null)
					{
						ns.setType(NetworkSettings.Type.STATIC);
						ns.setAddress(parseAddress(tmp));
						tmp = RegexpUtil.findMatch(line, maskPattern);
						if (tmp !=null)
							ns.setMask(parseAddress(tmp));
						tmp = RegexpUtil.findMatch(line, gatewayPattern);
						if (tmp !=null)
							ns.setGateway(parseAddress(tmp));
						break perappline;
					}
				}
			}
			return ns;
		}

		private InetAddress parseAddress(String tmp)
		{
			try
			{
				return InetAddress.getByName(tmp);
			}
			catch (Exception e)
			{
				if (log.isDebugEnabled()) log.debug("", e);
			}
			return null;
		}
	}
	
	/**
	 * Changes the IP address of the device identified by <code>mac</code>.
	 * @throws IOException If an unexpected error occurs.
	 */
	public static boolean changeIP(String model, InetAddress local, InetAddress oldAddress, int port, byte[] mac, InetAddress address) throws IOException
	{
		// Only AR requires the old address to answer a ping within 1500. Other models go ahead
		// even when unreachable.
		if (NetworkUtil.ping(oldAddress.getHostAddress(), 1500)==false && "AR".equals(model))
			throw new RuntimeException("Device is not reachable. Device must be in the same subnet to allow its IP being changed.");
		
		// The master-record method is tried first. Only when it returns false is a direct command
		// sent to the broadcast address. Exceptions from either call are not caught here.
		boolean b = LantronixUDPUtil.changeIPByMasterRecord(local, oldAddress, port, mac, address);
		
		if (b==false)
		{
			// Fall back to a direct command sent to the broadcast address.
			return LantronixUDPUtil.changeIPByDirectCommand(local, NetworkUtil.ipv4FromString("255.255.255.255"), port, mac, address);
		}
		return true;
	}
	
	/**
	 * Returns the enumerated device model based on binary data sent with announce message.
	 * @param data Binary data retrieved by discovery process.
	 * @return One of the {@link LantronixUtil.Devices}.
	 * @throws Exception If an unexpected error occurs.
	 */
	public static Devices getModel(byte[] data) throws Exception
	{
		byte[] bgModel = HexStringX.getArrayFromHexString("004070065738");
		byte[] arModel = HexStringX.getArrayFromHexString("000001014138");
		byte[] nrModel = HexStringX.getArrayFromHexString("002070064659");
		byte[] xpModel = HexStringX.getArrayFromHexString("002070065835");
		byte[] xpModel2 = HexStringX.getArrayFromHexString("0020900658393");
		// Signatures are compared starting at byte 4 of the announce data. The first match wins,
		// and null is returned when none match.
		if (ByteUtil.isEquals(data, 4, bgModel.length, bgModel))
			return Devices.MATCHPORT_BG;
		else if (ByteUtil.isEquals(data, 4, arModel.length, arModel))
			return Devices.MATCHPORT_AR;
		else if (ByteUtil.isEquals(data, 4, nrModel.length, nrModel))
			return Devices.MATCHPORT_NR;
		else if (ByteUtil.isEquals(data, 4, xpModel.length, xpModel))
			return Devices.XPORT;
		else if (ByteUtil.isEquals(data, 4, xpModel.length, xpModel2))
		    return Devices.XPORT;
		return null;
	}
	
	/**
	 * Returns the XML configuration from device's FTP service.
	 * @param model Model of the device, used to build the configuration file name.
	 * @param remote IP of the remote device.
	 * @param type Type of configuration to retrieve. One of 'config', 'factory'.
	 * @return Current configuration set in the device or null if no connection can be made.
	 * @throws IOException If an unexpected error occurs.
	 */
	public static String getXMLConfig(Devices model, InetAddress remote, String type) throws IOException
	{
		FTPClient ftp = new FTPClient();
		try
		{
			// Set before connect so it covers the connect itself. The socket and data timeouts are
			// set after connect because they apply to the open connection.
			ftp.setDefaultTimeout(1000);
			ftp.connect(remote);
			ftp.setSoTimeout(1500);
			ftp.setDataTimeout(1500);
			
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply))
			{
				ftp.disconnect();
				log.info("FTP server[" + remote + "] refused connection.");
				return null;
			}
			// Three logins are tried in order and the first one accepted is used. If all three
			// fail the method returns null.
			if (!ftp.login("admin", "<ADMIN_PASSWORD>"))
			{
				if (!ftp.login("admin", ""))
				{
					if (!ftp.login("<VENDOR_USER>", "<VENDOR_PASSWORD>"))
					{
						ftp.disconnect();
						log.info("FTP server " + remote + " refuses login: " + ftp.getReplyString());
						return null;
					}
				}
			}

			// XPORT and any other unmapped model give null here, so no transfer is attempted.
			String xmlConfig = getConfigFilename(model, type);
			
			if (ObjectHelper.isVoid(xmlConfig))
			{
				ftp.disconnect();
				return null;
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (!ftp.retrieveFile(xmlConfig, baos))
			{
				ftp.disconnect();
				log.info("FTP server " + remote + " failed to retrieve " + xmlConfig + ". Message: " + ftp.getReplyString());
				return null;
			}
			ftp.logout();
			// The retrieved file is decoded as UTF-8.
			return baos.toString("utf-8");
		}
		finally
		{
			// Disconnects on every path, including early returns and IOExceptions, which still
			// propagate to the caller.
			if (ftp.isConnected()) ftp.disconnect();
		}
	}

	/**
	 * Replaces XML configuration from device's FTP service.
	 * @param model Model of the device, used to build the configuration file name.
	 * @param remote IP of the remote device.
	 * @param is Stream with the configuration to upload. It is closed by this method.
	 * @param type String
	 * @return True if the configuration was uploaded, false otherwise.
	 * @throws IOException If an unexpected error occurs.
	 */
	public static boolean putXMLConfig(Devices model, InetAddress remote, InputStream is, String type) throws IOException
	{
		FTPClient ftp = new FTPClient();
		try
		{
			// Unlike getXMLConfig, no timeouts are set, so connect and transfer use the client
			// defaults.
			ftp.connect(remote);
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply))
			{
				ftp.disconnect();
				log.info("FTP server[" + remote + "] refused connection.");
				return false;
			}
			if (!ftp.login("admin", "<ADMIN_PASSWORD>"))
			{
				if (!ftp.login("admin", ""))
				{
					if (!ftp.login("<VENDOR_USER>", "<VENDOR_PASSWORD>"))
					{
						ftp.disconnect();
						log.info("FTP server " + remote + " refuses login: " + ftp.getReplyString());
						return false;
					}
				}
			}

			String xmlConfig = getConfigFilename(model, type);
			
			if (ObjectHelper.isVoid(xmlConfig))
			{
				ftp.disconnect();
				return false;
			}
			
			ftp.storeFile(xmlConfig, is);
			// Only a positive completion reply after the upload counts as success. Any other code
			// returns false.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
			{
				ftp.disconnect();
				log.info("FTP server " + remote + " failed to put file " + xmlConfig + ". Message[" + ftp.getReplyCode() + "]: " + ftp.getReplyString());
				return false;
			}
			ftp.logout();
			return true;
		}
		finally
		{
			if (ftp.isConnected()) ftp.disconnect();
			// The caller's stream is closed on every path, even when the upload is never
			// attempted.
			if (is!=null) is.close();
		}
	}

	/**
	 * Checks if the password is accepted by the device.
	 * @param model Product model.
	 * @param remote Remote address of the device to validate password against.
	 * @param port Port in which TELNET server is listening.
	 * @param password String containing the password to use to login into the device. Empty <code>String</code> means password not set.
	 * @return True if the password can be used to login into the device. False otherwise.
	 * @throws IOException If an unexpected error occurs.
	 */
	public static boolean isValidTelnetLogin(Devices model, InetAddress remote, int port, String password) throws IOException
	{
		VersionedTelnetConversation tc = null;
		// A null or empty password selects the VALIDATE_EMPTY_LOGIN_ conversation. The password is
		// still passed in the parameters.
		if (ObjectHelper.isVoid(password))
			tc = VersionedTelnetConversation.load("VALIDATE_EMPTY_LOGIN_" + model.toString().toUpperCase(), NetworkUtil.addressToString(remote), port);
		else
			tc = VersionedTelnetConversation.load("VALIDATE_LOGIN_" + model.toString().toUpperCase(), NetworkUtil.addressToString(remote), port);
		
		// Unlike the other operations, exceptions from load, connect and execute propagate instead
		// of becoming false.
		if (tc.connect()==null) return false;

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("password", password);
		if (tc.execute(params)!=null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a file name string from model and type parameters, or null if the model is unknown.
	 */
	private static String getConfigFilename(Devices model, String type)
	{
		// Builds names such as "matchport_ar.config" for type "config".
		if (Devices.MATCHPORT_AR.equals(model))
			return "matchport_ar."+type;
		else if (Devices.MATCHPORT_BG.equals(model))
			return "matchport_bg."+type;
		else if (Devices.MATCHPORT_NR.equals(model))
			return "matchport_nr."+type;
		else
		{
			log.warn("Unknown lantronix model: " + model);
		}
		return null;
	}
}
