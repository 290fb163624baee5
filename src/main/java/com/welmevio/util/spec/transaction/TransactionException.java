/*
 * Checked exception that can carry a list of underlying Throwables instead of a single cause; the
 * list stays null unless a constructor sets it.
 */
package com.welmevio.util.spec.transaction;

import java.util.ArrayList;
import java.util.List;

public class TransactionException extends Exception {
	private static final long serialVersionUID = 1L;
	private List<Throwable> causes;

	public TransactionException(String msg, List<Throwable> causes) {
		super(msg);
		this.causes=causes;
	}
	public TransactionException(String msg) {
		super(msg);		
	}
	public TransactionException(List<Throwable> causes) {
		this.causes=causes;
	}	
	
	public TransactionException(String msg, Throwable e) {
		super(msg);
		// causes is always null here, so a fresh one-element list holding e is created; e is not
		// passed as the standard getCause value.
		if (this.causes == null) this.causes= new ArrayList<Throwable>();
		this.causes.add(e);
	}
	/**
	 * List of causes of this exception
	 */
	public List<Throwable> getCauses(){
		return causes;
	}
	
}
