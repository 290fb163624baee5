/*
 * Computes the machine id once, when the class loads, and serves that same string afterwards: the
 * configured value, or, when it is unset or AUTO, one built from the MAC address.
 */
package net.dramerio.framework.util;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.NetworkInfo;
import net.dramerio.util.StringUtil;

public class MachineIdUtil
{
	private static String localmachineid = calculateMachineId();
	
	private MachineIdUtil() {
	}
	
	private static String calculateMachineId() {
		String mid = ConfigurationHelper.getGlobal().getString("WelmevioIDInternal.machineid");
		if (mid==null||mid.equals("AUTO")) {
			try {
				String ni = NetworkInfo.getMacAddress();
				ni = StringUtil.elliminateChar(ni, '-');
				ni = StringUtil.elliminateChar(ni, ':');
				// Prefix A0 marks a MAC-derived id; e.g. 00-1A-2B-3C-4D-5E becomes A0001A2B3C4D5E.
				mid="A0"+ni;
			} catch (Exception exx) {
				exx.printStackTrace();
				// Prefix FF marks the random fallback of 12 hex digits.
				mid="FF"+StringUtil.generateRandomString("0123456789ABCDEF", 12);
				System.out.println("ERROR: MAC Address not available, generated random "+mid);
			}
		}
		return mid;
	}
	
	/** Returns the machine id, configured or derived from the MAC address. */
	public static String getLocalMachineId() {
		return localmachineid;
	}


	
}
