/*
 * DataHandler over a DataSource that also carries a content length, where -1 means the length is
 * unknown.
 */
package com.welmevio.framework.spec.rest;

import javax.activation.DataHandler;
import javax.activation.DataSource;

public abstract class Representation extends DataHandler {
	
	private int length;
	
	public Representation(DataSource dataSource){
		this(dataSource, -1);
	}

	public Representation(DataSource dataSource, int length){
		super(dataSource);
		this.length = length;
	}	

	public int getLength() {
		return length;
	}

}
