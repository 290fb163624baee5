/*
 * Maps between enum constants and their toString() text. Lookups scan the constants in declaration
 * order with exact, case-sensitive equals and return null when nothing matches, including for a
 * null string.
 */
package net.dramerio.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnumUtil {
	
	private EnumUtil() {
		
	}
	
	public static <T extends Enum<T>> T getEnumForString(Class<T> enumClass, String s) {
		if (s != null) {
	        for(T c : enumClass.getEnumConstants()) {
	            if(c.toString().equals(s)) {
	                return c;
	            }
	        }
		}
        return null;
    }

	/**
	 * Classes are tried in argument order, so text shared by two enums resolves to the earlier
	 * class.
	 */
	public static <T extends Enum<T>> T getEnumForString(String s, Class<T>... enumClasses) {
		T ret = null;
		if (s != null) {
			for (Class<T> enumClass : enumClasses) {
				ret = EnumUtil.getEnumForString(enumClass, s);
				if (ret != null) break;
			}
		}
		return ret;
	}
	
	/**
	 * getEnumConstants returns null for a non-enum class, so the loop then throws
	 * NullPointerException.
	 */
	public static <T> List<String> toList(Class<T> enumClass) {
   		List<String> l = new ArrayList<String>();
   		for (T a : enumClass.getEnumConstants()) {
   			l.add(a.toString());
   		}
   		return l;
   	}
	   
	public static <T> Set<String> toSet(Class<T> enumClass) {
   		Set<String> l = new HashSet<String>();
   		for (T a : enumClass.getEnumConstants()) {
   			l.add(a.toString());
   		}
   		return l;
	}

}
