/*
 * Validation helpers that check a value and throw an unchecked exception when it fails, and return
 * nothing otherwise. Null checks throw NullPointerException, range and length checks throw
 * IllegalArgumentException, and the numeric parse checks let the parser's own exception escape.
 */
package com.welmevio.util;

/**
 * Assertion utility prevents nulls, empties, and clear invalid conditions.
 *
 */
public class AssertUtil {

	/**
	 * A bound of zero or less switches off that side of the check, so (data, 16, -1) only requires
	 * at least 16 elements. Because && binds tighter than ||, the two sides are tested
	 * independently.
	 */
	public final static void assertNotNullAndLength(byte[] data,int minLength,int maxLength) {
		if ( data == null ) { throw new NullPointerException(); }		
		if ( minLength > 0 && data.length < minLength || maxLength > 0 && data.length > maxLength) { 
			throw new IllegalArgumentException("INVALID_LENGTH_ARGUMENT. DATALENGTH:" + data.length + " MIN:"+minLength+" MAX:"+maxLength);
		}		
	}
	
	public final static void assertNotNullAndLength(byte[][] data,int minLength,int maxLength) {
		if ( data == null ) { throw new NullPointerException(); }		
		if ( minLength > 0 && data.length < minLength || maxLength > 0 && data.length > maxLength) { 
			throw new IllegalArgumentException("INVALID_LENGTH_ARGUMENT. DATALENGTH:" + data.length + " MIN:"+minLength+" MAX:"+maxLength);
		}		
	}
	
	/**
	 * Both the null and the length failure carry the caller's error text as the exception message.
	 */
	public final static void assertNotNullAndLength(String string, int minLength,int maxLength,String error) {
		if ( string == null ) { 
			throw new NullPointerException(error); 
		}
		
		if ( minLength > 0 && string.length() < minLength || maxLength > 0 && string.length() > maxLength){ 
			throw new IllegalArgumentException(error);
		}		
	}
	public final static void assertNotNull(Object obj) {
		if (obj == null) {
			throw new NullPointerException();
		}
	}
	
	public final static void assertNotNull(Object obj, Object objb) {
		if (obj == null || objb == null) {
			throw new NullPointerException();
		}
	}
	
	/**
	 * Always throws; the generic return type lets a caller write "return notImplemented();" in a
	 * method that must return a value.
	 */
	public final static <T> T notImplemented() {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}
	
	public final static <T> T notAllowed() {
		throw new RuntimeException("NOT_ALLOWED");
	}

	
	public static void assertNotZero(long value) {
		if ( value == 0 ) {
			throw new IllegalArgumentException("ARGUMENT_NOT_ALLOWED");			
		}
	}

	/**
	 * The upper bound is exclusive: a value equal to length fails.
	 */
	public static void assertLessThan(long value, long length) {
		if ( value >= length ) {
			throw new IllegalArgumentException("VALUE_EXCEEDS_MAXIMUM");
		}
	}
	
	public static void assertGreaterThan(long value, long length) {
		if ( value <= length ) {
			throw new IllegalArgumentException("VALUE_" + value + "IS_LESS_THAN_MINIMUM_" + length);
		}
	}

	public static void assertGreaterOrEqualsThan(long value, long length) {
		if ( value < length ) {
			throw new IllegalArgumentException("VALUE_" + value + "IS_LESS_THAN_MINIMUM_" + length);
		}
	}
	
	public static void assertLength(long value, long length) {
		if ( value != length ) {
			throw new IllegalArgumentException("VALUE_" + value + "IS_DIFFERENT_THAN_" + length);
		}
	}
	

	public static void illegalArgument(String msg) {
		throw new IllegalArgumentException(msg);
	}
	
	/**
	 * The first call passes because 16 meets the minimum of 16 and the maximum is off. The second
	 * asks for 17, so it throws IllegalArgumentException, which is caught and printed.
	 */
	public static void main(String[] args) {
		try {
			byte[] bb = new byte[16];
			assertNotNullAndLength(bb,bb.length,-1);
			assertNotNullAndLength(bb,bb.length+1,-1);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * The parsed value is thrown away; a string that is not a valid int makes Integer.parseInt
	 * throw NumberFormatException, which is the whole check.
	 */
	public static void isInteger(String number) {
		Integer.parseInt(number);
	}
	

	public static void isLong(String number) {
		Long.parseLong(number);
	}

	
}
