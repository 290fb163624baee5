/*
 * Declares an empty public utility class with no fields or methods.
 */
package com.welmevio.util;

public class ByteUtilHelper {

}
