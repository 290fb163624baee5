package com.welmevio.framework.impl.monitor;

import com.welmevio.framework.impl.oid.DefaultOIDData;
import com.welmevio.framework.spec.monitor.OIDEntry;
import com.welmevio.framework.spec.monitor.SNMPHandler;
import com.welmevio.framework.spec.oid.OID;
import com.welmevio.framework.spec.oid.OIDConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * Simple snmp4java implementation to use in monitor.
 * 
 */
public class SNMP4JavaHandler implements SNMPHandler {

	/** The named OID tree: loading it fills the lookup that OID.findOID reads. */
	private static final OID ROOT = OIDConstants._iso;

	/** SNMP Transport. */
	private DefaultUdpTransportMapping transport;

	/** SNMP protocol. */
	private Snmp snmp;

	/** SNMP community target. */
	private CommunityTarget target;

	@Override
	public void init(InetAddress address, Map options) throws IOException {
		// Closes any previous transport and session first, so a repeated init does not leave the
		// old socket open. Close failures are only printed, so re-initialising still goes on.
		if (transport != null) {
			try {
				transport.close();
			} catch (Exception e) {
				// Just ignore
				e.printStackTrace();
			}
		}
		if (snmp != null) {
			try {
				snmp.close();
			} catch (Exception e) {
				// Just ignore
				e.printStackTrace();
			}
		}
		// UDP port 161 is the standard SNMP agent port.
		Address targetAddress = new UdpAddress(address, SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT);
		transport = new DefaultUdpTransportMapping();
		// We need to do that to capture responses
		snmp = new Snmp(transport);
		// listen() has to run before the first send in getData, because that send blocks waiting
		// for the reply.
		transport.listen();
		// Setting up target
		target = new CommunityTarget();
		// The community string comes from the COMMUNITY_PASS option, and the cast fails if that
		// entry is not a String.
		target.setCommunity(new OctetString((String) options.get(COMMUNITY_PASS)));
		target.setAddress(targetAddress);
		// SNMP4J timeouts are in milliseconds. Each request waits 30 ms and is retried twice,
		// giving up to three attempts.
		target.setRetries(2);
		target.setTimeout(30);
		target.setVersion(SnmpConstants.version2c);
	}

	/**
	 * Names that OID.findOID knows are expanded by their type. Anything else is parsed as a dotted
	 * numeric OID and fetched with a single GET.
	 */
	@Override
	public List<OIDEntry> getData(String oid) throws IOException {
		OID objectOID = OID.findOID(oid);
		if (objectOID != null) {
			return (getData(objectOID));
		}
		return (getRawData(new org.snmp4j.smi.OID(oid)));
	}

	/**
	 * Get the requested object.
	 * 
	 * @param oid
	 *            Requested OID
	 * @return List of data.
	 * 
	 * @exception IOException
	 *                SNMP error communicating.
	 */
	private List<OIDEntry> getRawData(org.snmp4j.smi.OID oid) throws IOException {
		PDU pdu = new PDU();
		pdu.add(new VariableBinding(oid));
		pdu.setType(PDU.GET);
		// This send blocks. A null response means no reply came within the retries, and then an
		// empty list is returned.
		ResponseEvent e = snmp.send(pdu, target, null);
		if (e != null && e.getResponse() != null) {
			int size = e.getResponse().size();
			List<OIDEntry> l = new ArrayList<OIDEntry>();
			for (int i = 0; i < size; i++) {
				VariableBinding entry = e.getResponse().get(i);
				l.add(new DefaultOIDData(entry.getOid().toDottedString(), null, entry.toValueString()));
			}
			return (l);
		}
		return (Collections.emptyList());
	}

	/**
	 * Get the requested object.
	 * 
	 * @param oid
	 *            Requested OID
	 * @return List of data.
	 * 
	 * @exception IOException
	 *                SNMP error communicating.
	 */
	private List<OIDEntry> getData(OID oid) throws IOException {
		// A TABLE walks its ENTRY children and an ENTRY walks its TABULAR columns. Each column is
		// fetched as its own table walk, results are appended in child order, and other child
		// types are skipped.
		if (OID.Type.TABLE == oid.getType()) {
			List<OIDEntry> list = new ArrayList<OIDEntry>();
			List<OID> entries = oid.getChilds();
			for (OID entry : entries) {
				if (entry.getType() == OID.Type.ENTRY) {
					List<OID> rows = entry.getChilds();
					for (OID row : rows) {
						if (row.getType() == OID.Type.TABULAR) {
							list.addAll(getTable(snmp, target, Collections.singletonList(row)));
						}
					}
				}
			}
			return (list);
		} else if (OID.Type.ENTRY == oid.getType()) {
			List<OIDEntry> list = new ArrayList<OIDEntry>();
			List<OID> rows = oid.getChilds();
			for (OID row : rows) {
				if (row.getType() == OID.Type.TABULAR) {
					list.addAll(getTable(snmp, target, Collections.singletonList(row)));
				}
			}
			return (list);
		} else if (OID.Type.TABULAR == oid.getType()) {
			return (getTable(snmp, target, Collections.singletonList(oid)));
		} else {
			// Any other type is fetched with a plain GET on its numeric node path, a scalar on its
			// instance ".0".
			return (getRawData(OID.Type.SCALAR == oid.getType() ? new org.snmp4j.smi.OID(oid.getNodes(), 0) : new org.snmp4j.smi.OID(oid.getNodes())));
		}
	}

	/**
	 * Takes a SNMP table.
	 * 
	 * @param snmp
	 *            Snmp handler.
	 * @param target
	 *            Target address.
	 * @param oids
	 *            List of OIDs.
	 * @return Table values.
	 */
	public static List<OIDEntry> getTable(Snmp snmp, Target target, List<OID> oids) {
		// Session and target are passed in rather than taken from an instance. The null bounds
		// request the whole table.
		List<OIDEntry> list = new ArrayList<OIDEntry>();
		TableUtils tUtils = new TableUtils(snmp, new DefaultPDUFactory());
		org.snmp4j.smi.OID[] snmp4joids = new org.snmp4j.smi.OID[oids.size()];
		for (int i = 0; i < oids.size(); i++) {
			snmp4joids[i] = new org.snmp4j.smi.OID(oids.get(i).getNodes());
		}
		List<TableEvent> events = tUtils.getTable(target, snmp4joids, null, null);
		for (TableEvent event : events) {
			// Failed rows are printed and skipped, and the remaining rows still count.
			if (event.isError()) {
				System.out.println("SNMP event error: " + event.getErrorMessage());
			} else {
				for (VariableBinding vb : event.getColumns()) {
					String value = vb.getVariable().toString();
					// Only add non-empty values
					if (value != null && !value.isEmpty()) {
						// A binding that fails to convert is dropped without stopping the walk.
						try {
							list.add(new DefaultOIDData(vb.getOid().toDottedString(), "", value));
						} catch (Exception e) {
							// Just ignore
						}
					}
				}
			}
		}
		return (list);
	}

}
