package com.welmevio.util;

/**
 * A null array throws at bb.length; an empty one returns empty.
 */
public class BooleanUtil {

	/**
	 * Returns a new boolean array holding the negation of each element: 
	 * <code>ret[i] = !bb[i] </code>
	 * 
	 * @param bb
	 * @return
	 */
	public static boolean[] invert(boolean[] bb) {
		boolean[] ret = new boolean[bb.length];
		
		for ( int i = 0; i < ret.length; i++ ) {
			ret[i] = !bb[i]; 
		}
		
		return ret;
	}

}
