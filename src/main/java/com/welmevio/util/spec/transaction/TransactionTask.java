/*
 * A named action that can be executed and later undone through rollback.
 */
package com.welmevio.util.spec.transaction;

public interface TransactionTask {
	
	public String getName();
	
	public void execute() throws Exception;
	
	public void rollback() throws Exception;

}
