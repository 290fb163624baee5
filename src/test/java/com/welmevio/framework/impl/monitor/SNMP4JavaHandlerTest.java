package com.welmevio.framework.impl.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmevio.framework.spec.monitor.OIDEntry;
import com.welmevio.framework.spec.monitor.SNMPHandler;
import com.welmevio.framework.spec.monitor.SNMPManager;
import com.welmevio.framework.spec.oid.DataTable;
import com.welmevio.framework.spec.oid.OIDConstants;
import com.welmevio.util.OIDUtil;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

class SNMP4JavaHandlerTest
{
	@Test
	void readsNamedAndRawOidsFromTheLocalAgent() throws Exception
	{
		InetAddress local = InetAddress.getByName("127.0.0.1");
		SNMPHandler h = SNMPManager.getGlobal().getHandler(local, Map.of("COMMUNITY_PASS", "public"));
		List<OIDEntry> descr = h.getData("1.3.6.1.2.1.1.1.0");
		// An empty answer to the first request is taken as no agent running, which skips the rest
		// of the test.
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
			// A 500 ms timeout keeps each request short when the agent is slow.
			t.setTimeout(500);
			assertTrue(OIDUtil.getSingleValue(snmp, t, OIDConstants._memTotalReal).matches(".*\\d+.*"));
			String walk = OIDUtil.walkOIDs(snmp, t, OIDConstants._memory);
			// The walk text must hold a line with the memTotalReal OID, optional spaces, a colon
			// and digits; \Q and \E quote the OID so its dots match only dots.
			assertTrue(walk.matches("(?s).*\\Q" + OIDConstants._memTotalReal + "\\E *:\\d+\\R.*"), walk);
		} finally {
			snmp.close();
		}
	}

	@Test
	void dataTableKeepsEachValueAtItsRowIndex() throws Exception
	{
		// Answers each GETNEXT from a fixed table whose _laNames column has rows 1 and 3.
		TreeMap<OID, String> rows = new TreeMap<>(Map.of(new OID(OIDConstants._laNames.getNodes(), 1), "a", new OID(OIDConstants._laNames.getNodes(), 3), "c"));
		// Only the asynchronous send with a listener is replaced, and the response reaches the
		// listener on the calling thread before send returns.
		Snmp snmp = new Snmp() {
			@Override
			public void send(PDU pdu, Target target, Object handle, ResponseListener listener) {
				PDU response = new PDU();
				response.setType(PDU.RESPONSE);
				for (VariableBinding vb : pdu.getVariableBindings()) {
					Map.Entry<OID, String> next = rows.higherEntry(vb.getOid());
					// Past the last row a binding gets endOfMibView, which ends the walk; from row
					// 1 the next key is row 3, so row 2 never appears.
					response.add(next == null ? new VariableBinding(vb.getOid(), Null.endOfMibView) : new VariableBinding(next.getKey(), new OctetString(next.getValue())));
				}
				// The event carries the original request and handle so the listener can match the
				// response to it.
				listener.onResponse(new ResponseEvent(this, null, pdu, response, handle));
			}
		};
		// An empty CommunityTarget is enough, because the replaced send never looks at the target.
		DataTable table = OIDUtil.getDataTable(snmp, new CommunityTarget(), OIDConstants._laTable);
		// Row 2 was never returned, so its cell stays null, and row 3 keeps its own index instead
		// of moving into position 2.
		assertNull(table.getValue(OIDConstants._laNames, 2));
		assertEquals("c", table.getValue(OIDConstants._laNames, 3));
	}
}
