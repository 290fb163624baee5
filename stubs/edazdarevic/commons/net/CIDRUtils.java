/*
 * Stands in for edazdarevic.commons.net.CIDRUtils (Edin Dazdarevic's CIDR helper), which Maven
 * Central does not serve. Only what NetworkUtil uses: a network given by an address and a prefix
 * length, and a range test, for IPv4 and IPv6.
 */
package edazdarevic.commons.net;

import java.net.InetAddress;

public class CIDRUtils {

	private final byte[] network;
	private final int prefixLength;

	/**
	 * The network holding address whose first prefixLength bits are fixed.
	 */
	public CIDRUtils(InetAddress address, int prefixLength) {
		this.network = address.getAddress();
		this.prefixLength = prefixLength;
	}

	/**
	 * True when address has the network's first prefixLength bits. An address of the other family
	 * (IPv4 against an IPv6 network or back) is never in range.
	 */
	public boolean isInRange(InetAddress address) {
		byte[] a = address.getAddress();
		if (a.length != network.length)
			return false;
		int bits = prefixLength;
		for (int i = 0; i < a.length && bits > 0; i++, bits -= 8) {
			int mask = bits >= 8 ? 0xFF : (0xFF << (8 - bits)) & 0xFF;
			if ((a[i] & mask) != (network[i] & mask))
				return false;
		}
		return true;
	}
}
