package com.welmevio.util;

import java.lang.reflect.Array;

public class ArrayUtil {

	/**
	 * Copies any array, primitive ones included, into an Object[]; primitives come boxed.
	 */
	public static Object[] getArray(Object array) {
		if (array instanceof Object[])
			return (Object[]) array;
		int length = Array.getLength(array);
		Object[] oo = new Object[length];
		for (int i = 0; i < length; i++) {
			oo[i] = Array.get(array, i);
		}
		return oo;
	}
}
