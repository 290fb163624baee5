package net.dramerio.util;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkInfo
{
	/**
	 * The hardware address of the first interface that has one, as hex pairs joined by '-'
	 * (e.g. 00-1A-2B-3C-4D-5E).
	 */
	public static String getMacAddress() throws IOException
	{
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		while (nis.hasMoreElements())
		{
			byte[] mac = nis.nextElement().getHardwareAddress();
			if (mac != null && mac.length > 0)
			{
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++)
					sb.append(i > 0 ? "-" : "").append(String.format("%02X", mac[i]));
				return sb.toString();
			}
		}
		throw new IOException("No interface has a hardware address");
	}
}
