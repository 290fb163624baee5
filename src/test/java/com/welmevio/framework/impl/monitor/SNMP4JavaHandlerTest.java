package com.welmevio.framework.impl.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmevio.framework.spec.monitor.OIDEntry;
import com.welmevio.framework.spec.monitor.SNMPHandler;
import com.welmevio.framework.spec.monitor.SNMPManager;
import com.welmevio.framework.spec.oid.OIDConstants;
import com.welmevio.util.OIDUtil;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

class SNMP4JavaHandlerTest
{
	@Test
	void readsNamedAndRawOidsFromTheLocalAgent() throws Exception
	{
		InetAddress local = InetAddress.getByName("127.0.0.1");
		SNMPHandler h = SNMPManager.getGlobal().getHandler(local, Map.of("COMMUNITY_PASS", "public"));
		List<OIDEntry> descr = h.getData("1.3.6.1.2.1.1.1.0");
		Assumptions.assumeFalse(descr.isEmpty(), "no SNMP agent on 127.0.0.1:161");
		assertTrue(descr.get(0).getValue().length() > 0);

		// A scalar named in OIDConstants is asked on its instance ".0".
		List<OIDEntry> mem = h.getData(OIDConstants._memTotalReal.toOIDString());
		assertEquals(OIDConstants._memTotalReal.toOIDString() + ".0", mem.get(0).getOID());
		assertTrue(mem.get(0).getValue().matches("\\d+"), mem.get(0).getValue());

		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		snmp.listen();
		try {
			CommunityTarget t = new CommunityTarget(new UdpAddress(local, 161), new OctetString("public"));
			t.setVersion(SnmpConstants.version2c);
			t.setTimeout(500);
			assertTrue(OIDUtil.getSingleValue(snmp, t, OIDConstants._memTotalReal).matches(".*\\d+.*"));
			String walk = OIDUtil.walkOIDs(snmp, t, OIDConstants._memory);
			assertTrue(walk.matches("(?s).*\\Q" + OIDConstants._memTotalReal + "\\E *:\\d+\\R.*"), walk);
		} finally {
			snmp.close();
		}
	}
}
