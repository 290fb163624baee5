/*
 * Checked exception carrying only a message, declared by OS management time zone and host name
 * methods.
 */
package com.welmevio.os;

/***
 * 
 * Exception raised from OS.
 * 
 */
public class OSException extends Exception {


    private static final long serialVersionUID=1;
    
    public OSException(String msg) {
	super(msg);
    }

}
