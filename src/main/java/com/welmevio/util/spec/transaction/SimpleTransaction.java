/*
 * Contract for a unit of work that can be committed or rolled back.
 */
package com.welmevio.util.spec.transaction;

public  interface SimpleTransaction {
	
	public void commit() throws TransactionException;
	
	public void rollback() throws TransactionException;
	
}
