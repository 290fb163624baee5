package com.welmevio.framework.spec.oid;

import java.util.Set;

/**
 * A data table is composed by a Table OID and several instances to be record.
 */
public interface DataTable {

	/**
	 * The table OID related to this data table.
	 * @return
	 */
	public OID getTableOID();

	/**
	 * Table columns
	 * @return
	 */
	public Set<OID> getColumns();

	/**
	 * Retireved number of rows in this table.
	 * @return
	 */
	public int getRows();

	/**
	 * The value for specified column and row.
	 * @param column
	 * @param index zero based start index (will place row data in 1 based start as the protocol)
	 * @return
	 */
	public Object getValue(OID column, int index);
}
