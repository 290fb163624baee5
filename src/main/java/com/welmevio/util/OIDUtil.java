/*
 * Reads values from an SNMP agent through snmp4j for nodes of an OID tree. Scalar reads build a
 * single request with getResponse and turn the reply into text with format. walkOIDs first
 * flattens a subtree into request bindings with buildRequest, then labels each reply value with
 * its node. Table reads go through getTable, which walks columns with TableUtils and keys each
 * value by column and row index. The methods share no state, since each call builds its own PDU or
 * TableUtils.
 */
package com.welmevio.util;

import com.welmevio.framework.spec.oid.DataTable;
import com.welmevio.framework.spec.oid.OID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dramerio.util.StringUtil;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

public class OIDUtil {
	
	/**
	 * buildRequest fills vbs and oids in step, one binding and one node per scalar or tabular
	 * node, so format can pair them by position. All of them go out in one request, and a null
	 * event gives null.
	 */
	public static String walkOIDs(Snmp snmp, Target target, OID oid) throws IOException {
		List<VariableBinding> vbs = new ArrayList<VariableBinding>();
		List<OID> oids = new ArrayList<OID>();
		buildRequest(snmp, target, oid, vbs, oids);
		ResponseEvent event = getResponse(snmp, target, vbs);
		return (event == null) ? null : format(event, vbs, oids);
	}
	
	/**
	 * A scalar yields a one-entry map whose value is null when no reply came. A table yields one
	 * entry per tabular column, valued like "1.up,2.down,", which is row index, dot and value with
	 * a trailing comma. The order follows HashMap iteration and not the row order. Any other type
	 * throws IOException.
	 */
	public static Map<OID, String> getValue(Snmp snmp, Target target, OID oid) throws IOException {
		
		if (OID.Type.SCALAR == oid.getType()) {
			int[] nodes = oid.getNodes();
			// A last node other than 0 gets the instance suffix 0 appended, so 1.3.6.1.2.1.1.5 is
			// sent as 1.3.6.1.2.1.1.5.0, while an OID already ending in 0 is sent as it is.
			if (nodes[nodes.length - 1] != 0) {
				ResponseEvent event = getResponse(snmp, target, Collections.singletonList(new VariableBinding(new org.snmp4j.smi.OID(nodes, 0))));	
				return Collections.singletonMap(oid, format(event));
			} else {
				ResponseEvent event = getResponse(snmp, target, Collections.singletonList(new VariableBinding(new org.snmp4j.smi.OID(oid.getNodes()))));
				return Collections.singletonMap(oid, format(event));
			}
		} else if (OID.Type.TABLE == oid.getType()) {

			Map<OID, String> m = new HashMap<OID, String>();
			StringBuilder sb = new StringBuilder();

			// Only ENTRY children, and within them only TABULAR children, are read, and other
			// types are skipped silently. Each column gets its own getTable call, so three columns
			// mean three table walks.
			List<OID> entries = oid.getChilds();

			for (OID entry : entries) {

				if (entry.getType() == OID.Type.ENTRY) {

					List<OID> rows = entry.getChilds();
					for (OID row : rows) {
						if (row.getType() == OID.Type.TABULAR) {
							Map<Tuple<OID, Integer>, String> map = getTable(snmp, target, Collections.singletonList(row));
							// The builder is shared across columns, so it is reset here to keep
							// one column's text out of the next.
							sb.setLength(0);
							for (Tuple<OID, Integer> tuple : map.keySet()) {
								sb.append(tuple.getB() + "." + map.get(tuple)).append(',');
							}
							m.put(row, sb.toString());
						}
					}
				}
			}
			
			return m;
		
		}
		throw new IOException("UNSUPPORTED_TYPE: " + oid.getType()); 
	}	
	
	
	
	
	/**
	 * This walks the tree the same way as the table branch of getValue but also stores each value
	 * in a DefaultDataTable, so getValue(column, i) later returns the value of row index i.
	 * Non-TABLE input throws IOException.
	 */
	public static DataTable getDataTable(Snmp snmp, Target target, OID oid) throws IOException {
		if (OID.Type.TABLE == oid.getType()) {

			DefaultDataTable ddt = new DefaultDataTable(oid);
			Map<OID, String> m = new HashMap<OID, String>();
			StringBuilder sb = new StringBuilder();

			List<OID> entries = oid.getChilds();

			for (OID entry : entries) {

				if (entry.getType() == OID.Type.ENTRY) {

					List<OID> rows = entry.getChilds();
					for (OID row : rows) {
						if (row.getType() == OID.Type.TABULAR) {
							Map<Tuple<OID, Integer>, String> map = getTable(snmp, target, Collections.singletonList(row));
							sb.setLength(0);
							for (Tuple<OID, Integer> tuple : map.keySet()) {
								sb.append(tuple.getB() + "." + map.get(tuple)).append(',');
								// The map's iteration order is not the row order; each value is
								// stored at its row index.
								ddt.addRowValue(row, tuple.getB(), map.get(tuple));
							}
							m.put(row, sb.toString());
						}
					}
				}
			}
			
			return ddt;

		}
		throw new IOException("UNSUPPORTED_TYPE: " + oid.getType());
	}
	
	/**
	 * format joins the values of every binding in the reply with newlines, and returns null when
	 * the agent gave no reply.
	 */
	public static String getSingleValue(Snmp snmp, Target target, OID oid) throws IOException {
		
		if (OID.Type.SCALAR == oid.getType()) {
			int[] nodes = oid.getNodes();
			if (nodes[nodes.length - 1] != 0) {
				ResponseEvent event = getResponse(snmp, target, Collections.singletonList(new VariableBinding(new org.snmp4j.smi.OID(nodes, 0))));	
				return format(event);
			} else {
				ResponseEvent event = getResponse(snmp, target, Collections.singletonList(new VariableBinding(new org.snmp4j.smi.OID(oid.getNodes()))));
				return format(event);
			}
		}
		throw new IOException("UNSUPPORTED_TYPE: " + oid.getType()); 
	}
	
	
	/**
	 * When no reply came, format gives null and Integer.parseInt throws NumberFormatException, as
	 * it also does for any non-numeric value.
	 */
	public static int getIntValue(Snmp snmp, Target target, OID oid) throws IOException {
		
		if (OID.Type.SCALAR == oid.getType()) {
			int[] nodes = oid.getNodes();
			if (nodes[nodes.length - 1] != 0) {
				ResponseEvent event = getResponse(snmp, target, Collections.singletonList(new VariableBinding(new org.snmp4j.smi.OID(nodes, 0))));	
				return Integer.parseInt(format(event));
			} else {
				ResponseEvent event = getResponse(snmp, target, Collections.singletonList(new VariableBinding(new org.snmp4j.smi.OID(oid.getNodes()))));
				return Integer.parseInt(format(event));
			}
		}
		throw new IOException("UNSUPPORTED_TYPE: " + oid.getType()); 
	}
		
	
	/***
	 * Reads the given columns with {@link TableUtils} and maps each
	 * (column, row index) pair to its non-empty value.
	 */
	public static Map<Tuple<OID, Integer>, String> getTable(Snmp snmp, Target target, List<OID> oids) {
	     Map<Tuple<OID, Integer>, String> map = new HashMap<Tuple<OID, Integer>, String>();
	      TableUtils tUtils = new TableUtils(snmp, new DefaultPDUFactory());
          org.snmp4j.smi.OID[] snmp4joids = new org.snmp4j.smi.OID[oids.size()];
          for (int i = 0; i < oids.size(); i++) {
        	  snmp4joids[i] = new org.snmp4j.smi.OID(oids.get(i).getNodes());
          }
	      // With null lower and upper index bounds, each column is read in full.
	      List<TableEvent> events = tUtils.getTable(target, snmp4joids, null, null);
	      for (TableEvent event: events) {
	    	  // Error events are skipped, so a partly failed walk returns fewer entries instead of
	    	  // throwing.
	    	  if (event.isError()) {
	    		  continue;
	    	  }
	    	  for (VariableBinding vb : event.getColumns()) {
	    		  String key = vb.getOid().toString();
	    		  String value = vb.getVariable().toString();
	    		  // Empty values are dropped, so those cells are missing from the map.
	    		  if (value != null && !value.isEmpty()) {
	    			  int index = -1;
	    			  // The row index is the last sub-identifier of the returned OID, so
	    			  // "1.3.6.1.2.1.2.2.1.2.3" gives 3. If it does not parse, the exception is
	    			  // swallowed and the value is dropped.
	    			  String[] strs = key.split("\\.");
	    			  try {
	    				  index = Integer.parseInt(strs[strs.length - 1]);  
	    				  map.put(new Tuple<OID, Integer>(getOID(oids, vb.getOid()), index), value);  
	    			  } catch (Exception e) {
	    				  
	    			  }
	    		  }
	    	  }
	      }
	      return map;
	}  
	
	/**
	 * Returns the column whose OID is a prefix of the given OID; otherwise returns null.
	 */
	private static OID getOID(List<OID> oids, org.snmp4j.smi.OID snmp4joid) {
	      // The first column in list order whose OID is a prefix wins.
	      for (OID oid : oids) {
	    	  if (snmp4joid.startsWith(new org.snmp4j.smi.OID(oid.getNodes()))) {
	    		  return oid;
	    	  }
	      }
	      return null;
	}
	
	/**
	 * Values are joined with StringUtil.NEW_LINE and no trailing separator. The result is null
	 * when there is no event or when the event has no response, as snmp4j reports a timeout.
	 */
	private static String format(ResponseEvent event) {
	      if (event != null && event.getResponse() != null) {
	          StringBuilder sb = new StringBuilder();
	          int size = event.getResponse().size();
	          for (int i = 0; i < size; i++) {
	              VariableBinding vb = (VariableBinding) event.getResponse().get(i);
	              sb.append(vb.toValueString());
	              if (i < size - 1) {
	            	  sb.append(StringUtil.NEW_LINE);
	              }
	          }
	          return sb.toString();
	      }
	      return null;
	  }
	
	/**
	 * For each requested binding, the matching reply bindings are labelled with the first node
	 * from position i onward whose OID is a prefix. Because buildRequest adds exactly one node per
	 * binding, binding i normally pairs with node i. When no node matches, the raw OID string is
	 * used. Every line, the last included, ends with a newline.
	 */
	private static String format(ResponseEvent event, List<VariableBinding> list, List<OID> oids) {
		if (event != null && event.getResponse() != null) {		
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				VariableBinding vb = list.get(i);
				List<VariableBinding> found = event.getResponse().getBindingList(vb.getOid());
				if (found != null && found.size() > 0) {
					OID tmp = null;
					for (int j = i; j < oids.size(); j++) {
						if (vb.getOid().startsWith(new org.snmp4j.smi.OID(oids.get(j).getNodes()))) {
							tmp = oids.get(j);
							break;
						}
					}
					for (VariableBinding find : found) {
						sb.append(formatString((tmp == null) ? find.getOid().toString() : tmp.toString(), find.toValueString())).append(StringUtil.NEW_LINE);
					}

				}
			}
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * The OID text is widened by StringUtil.expandString to 56 with spaces before the colon, so
	 * the values line up in one column.
	 */
	private static String formatString(String oid, String value) {
		return StringUtil.expandString(oid, 56, ' ', 1) + ":" + value;
	}
	
	/**
	 * Every binding goes into one PDU. snmp.send with a null listener blocks until a reply comes
	 * or the request times out.
	 */
	private static ResponseEvent getResponse(Snmp snmp, Target target, List<VariableBinding> list) throws IOException {
		PDU pdu = new PDU();
		pdu.addAll(list);
		pdu.setType((byte)0xa0);
		return snmp.send(pdu, target, null);
	}
	
	/**
	 * Scalars always get the suffix 0, unlike getValue, which checks the last node first. Tabular
	 * nodes are added unchanged, and any other node recurses depth-first into its children. Null
	 * or empty children add nothing.
	 */
	private static void buildRequest(Snmp snmp, Target target, OID oid, List<VariableBinding> list, List<OID> oids) {
		if (OID.Type.SCALAR == oid.getType()) {
			list.add(new VariableBinding(new org.snmp4j.smi.OID(oid.getNodes(), 0)));
			oids.add(oid);
		} else if (OID.Type.TABULAR == oid.getType()) {
			list.add(new VariableBinding(new org.snmp4j.smi.OID(oid.getNodes())));
			oids.add(oid);
		} else {
			List<OID> childs = oid.getChilds();
			if (childs != null && childs.size() > 0) {
				for (OID c : childs) {
					buildRequest(snmp, target, c, list, oids);
				}
			}
		}
	}
	
	/**
	 * Keeps one list per column, holding the value of row index i at position i - 1, and null for
	 * an index that has no value.
	 */
	private static class DefaultDataTable implements DataTable {

		private OID tableOID;
		/**
		 * Each column maps to a list in which the value of row index i sits at position i - 1.
		 */
		private Map<OID, List<Object>> data;
		
		DefaultDataTable(OID tableOID) {
			data = new HashMap<OID, List<Object>>();
			this.tableOID = tableOID;
		}
		
		/**
		 * The list is padded with nulls up to the index before the slot is set, so index 3 on an
		 * empty list adds three nulls and fills position 2. This lets values arrive in any order.
		 */
		public void addRowValue(OID row, Integer index, String value) {
			List list = data.get(row);
			if (list == null) {
				list = new ArrayList<Object>();
				data.put(row, list);
			}
			while (list.size() < index)
				list.add(null);
			list.set(index - 1, value);
		}
		
		@Override
		public OID getTableOID() {
			return tableOID;
		}

		@Override
		public Set<OID> getColumns() {
			return data.keySet();
		}

		@Override
		public int getRows() {
			// The row count is the size of whichever column the HashMap yields first. Columns
			// whose highest row index differs have lists of different lengths.
			return (data.size() == 0) ? 0 : data.values().iterator().next().size();
		}

		@Override
		public Object getValue(OID column, int index) {
			List<Object> list = data.get(column);
			if (list != null) {
				AssertUtil.assertGreaterOrEqualsThan(list.size(), index);
				// The index is 1-based: index 1 returns the value of row index 1.
				return list.get(index - 1); 
			}
			return null;
		}
		
	}

}
