/*
 * Holds one network interface's settings in memory: address, mask, gateway, broadcast, DNS and NTP
 * servers, MAC address, active flag and derived interfaces, each set by plain setters. toXMap
 * renders them as text keys and fills in defaults for a missing mask or gateway. fromXMap parses
 * the same keys back, resolving text through InetAddress. isVirtual combines loopback and OSUtil
 * checks on these settings.
 */
package com.welmevio.util.impl.net;

import com.welmevio.os.OSUtil;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkSettingsSetter;
import com.welmevio.util.net.NetworkUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.EnumUtil;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.TransformList;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class DummyNetworkInterface implements NetworkSettings, NetworkSettingsSetter, XMLMarshallable
{
	private final static ClassLog log = ClassLog.getClassLog("NetworkInterface");
	private String name;
	private String desc;
	/**
	 * Child settings added through addDerivedInterface. They are kept by reference and are not
	 * written by toXMap.
	 */
	private List<NetworkSettings> derived = new ArrayList<NetworkSettings>();
	private Type type;
	private InetAddress address;
	private InetAddress mask;
	private InetAddress broadcast;
	private InetAddress gateway;
	private Collection<InetAddress> dnss = new ArrayList<InetAddress>();
	private Collection<String> ntps = new ArrayList<String>();
	private byte[] mac;
	private boolean active;

	public DummyNetworkInterface()
	{
		type = Type.UNKNOWN;
	}
	/**
	 * Resets each field to its initial state. The NTP list is emptied separately, by
	 * clearNTPServers or fromXMap.
	 */
	public void clear()
	{
		type = Type.UNKNOWN;
		name = null;
		desc = null;
		derived.clear();
		address = null;
		mask = null;
		broadcast = null;
		gateway = null;
		dnss.clear();
		mac = null;
		active = false;
	}
	public void setType(Type type)
	{
		this.type = type;
	}
	public Type getType()
	{
		return type;
	}
	public void setAddress(InetAddress address)
	{
		this.address = address;
	}
	public InetAddress getAddress()
	{
		return address;
	}
	public void setGateway(InetAddress gateway)
	{
		this.gateway = gateway;
	}
	public InetAddress getGateway()
	{
		return this.gateway;
	}
	public void setMask(InetAddress mask)
	{
		this.mask = mask;
	}
	public InetAddress getMask()
	{
		return mask;
	}
	/**
	 * Returns the live collection, so additions made by callers change this interface.
	 */
	public Collection<InetAddress> getDNSs()
	{
		return (dnss);
	}
	public void addDNS(InetAddress dns)
	{
		dnss.add(dns);
	}
	public Collection<String> getNTPs()
	{
		return (ntps);
	}
	public void addNTPServer(String server)
	{
		ntps.add(server);
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getName()
	{
		return name;
	}
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	public String getDesc()
	{
		return desc;
	}
	public String toString()
	{
		return "[" + (isActive()?"ENABLED":"DISABLED") + "] ip: " + address + " mask: " + mask + " gateway: " + gateway + " type: " + type + " MAC: " + NetworkUtil.toFormattedString(mac, true) + " desc: " + desc; 
	}
	public void setBroadcast(InetAddress broadcast)
	{
		this.broadcast = broadcast;
	}
	public InetAddress getBroadcast()
	{
		return this.broadcast;
	}
	public boolean isActive()
	{
		return active;
	}
	public void setActive(boolean active)
	{
		this.active = active;
	}
	public byte[] getMacAddress()
	{
		return mac;
	}
	public void setMacAddress(byte[] mac)
	{
		this.mac = mac;
	}
	
	public Map toXMap()
	{
		Map m = new LinkedHashMap();
		// A missing address is written as an empty string.
		XMLMarshallableUtil.setString(m,"ip",address!=null?NetworkUtil.addressToString(address):"");
		// Lazily maps each DNS address to text. The cast to List holds because dnss is created as
		// an ArrayList.
		List<String> dnsStrings = new TransformList((List<InetAddress>)dnss){
			@Override
			public String transform(Object object) 
			{
				return (NetworkUtil.addressToString((InetAddress)object));
			}};

		
		XMLMarshallableUtil.setString(m,"dns",StringUtil.fromList(dnsStrings,","));
		XMLMarshallableUtil.setString(m,"mode",type.toString());
		XMLMarshallableUtil.setString(m,"subnet",mask!=null?mask.getHostAddress():"255.255.255.0");
		XMLMarshallableUtil.setInt(m,"subnet-prefix",NetworkUtil.getPrefixFromSubnet(mask));
		try
		{
			XMLMarshallableUtil.setString(m,"gateway",gateway!=null?gateway.getHostAddress():address!=null?NetworkUtil.getGatewayForAddress(address).getHostAddress():"");
		}
		catch(Exception e)
		{
			log.error("", e);
			XMLMarshallableUtil.setString(m,"gateway","0.0.0.0");
		}
		XMLMarshallableUtil.setString(m,"mac",mac!=null?NetworkUtil.toFormattedString(mac,true):"");
		XMLMarshallableUtil.setBoolean(m, "active", isActive());
		// NTP is written only when there is at least one server, so an empty list leaves the key
		// out.
		if(ntps != null && ntps.size() > 0)
		{
			XMLMarshallableUtil.setString(m,"ntp", StringUtil.fromCollection(ntps, ","));
		}
		return m;
	}
	public void fromXMap(Map m) throws InvalidFormatException
	{
		String s;
		
		s = XMLMarshallableUtil.getString(m,"ip");
		// One try covers every parse. An unresolvable host logs the error and returns, keeping the
		// fields already set and leaving later fields unchanged.
		try
		{
			setAddress(InetAddress.getByName(s));
			s = XMLMarshallableUtil.getString(m, "mode");
			// Mode text is upper-cased before it is matched to an enum constant, so lowercase text
			// matches too. A missing mode throws NullPointerException, which is not caught here.
			setType(EnumUtil.<Type>getEnumForString(NetworkSettings.Type.class, s.toUpperCase()));
			int prefix = XMLMarshallableUtil.getInt(m, "subnet-prefix");
			// The mask is rebuilt from subnet-prefix; the "subnet" text key is not read.
			setMask(NetworkUtil.getIPv4SubNetFromPrefix(prefix,24));//TODO - Support IPv6
			s = XMLMarshallableUtil.getString(m, "gateway");
			
			// An empty gateway sets null rather than being resolved.
			if(ObjectHelper.isNotVoid(s))
				setGateway(InetAddress.getByName(s));
			else
				setGateway(null);
			
			s = XMLMarshallableUtil.getString(m, "mac");
			setMacAddress(NetworkUtil.macFromFormattedString(s));
			// DNS servers are cleared before parsing, so the map replaces them instead of adding
			// to them. Entries are trimmed and blanks are skipped: "a, ,b" adds two servers.
			dnss.clear();
			s = XMLMarshallableUtil.getString(m, "dns");
			List<String> l = StringUtil.toList(s, ",");
			if(l != null)
			{
				for(String d: l)
				{
					String tmp = d.trim();
					if(ObjectHelper.isVoid(tmp))continue;
					this.addDNS(InetAddress.getByName(tmp));
				}
			}
			// A missing active flag defaults to false.
			active = XMLMarshallableUtil.getBoolean(m, "active", false);
			ntps.clear();
			s = XMLMarshallableUtil.getString(m, "ntp");
			if(ObjectHelper.isNotVoid(s))
			{
				l = StringUtil.toList(s, ",");
				if(l != null)
				{
					for(String d: l)
					{
						String tmp = d.trim();
						if(ObjectHelper.isVoid(tmp))continue;
						this.addNTPServer(tmp);
					}
				}				
			}
		}
		catch (UnknownHostException e)
		{
			log.error("", e);
		}
	}
	public void addHiddenAttribute(String att)
	{
	}


	public void addHiddenAttributes(Collection<String> atts)
	{
	}
	public int getMaskPrefix()
	{
		// Uses the same prefix helper as toXMap's subnet-prefix.
		return NetworkUtil.getPrefixFromSubnet(mask);
	}
	@Override
	public List<NetworkSettings> getDerivedInterfaces()
	{
		return derived;
	}
	@Override
	public void addDerivedInterface(NetworkSettings derived)
	{
		this.derived.add(derived);
	}
	
	public boolean isVirtual()
	{		
		// Short-circuits: loopback is checked first, then each OSUtil check in turn.
		return NetworkUtil.isLoopback(address) || OSUtil.isVMWareNetwork(this) || OSUtil.isVirtualBoxNetwork(this) || OSUtil.isSecondaryInterface(this);
	}
	@Override
	public void setMac(byte[] mac)
	{
		// Writes the same field as setMacAddress.
		this.mac = mac;
	}
	@Override
	public void clearNTPServers()
	{
		ntps.clear();
	}
}
