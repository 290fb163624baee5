/*
 * Orders version objects and version strings, and derives an MD5-based id from a version. The
 * GenericVersion comparators rank null below non-null at each level and pass field comparisons to
 * compareVersionStrings.
 */
package com.welmevio.util;

import java.math.BigInteger;

import net.dramerio.util.GenericVersion;
import net.dramerio.util.MD5Util;
import net.dramerio.util.ObjectHelper;

public class DependenceUtil {

	public DependenceUtil() {

	}

	public static int compareVersions(GenericVersion v1, GenericVersion v2) {
		if(v1==null && v2==null) return 0;
		if(v1!=null && v2==null) return 1;
		if(v1==null && v2!=null) return -1;
		int i=0;
		// The version string decides first; the minor revision only breaks a tie.
		i=compareVersionStrings(v1.getVersion(), v2.getVersion());
		if(i!=0){
			return i;
		}
		return compareVersionStrings(v1.getMinorRevision(), v2.getMinorRevision());
	} 

	public static int compareVersionMajorOnly(GenericVersion v1, GenericVersion v2) {
		if(v1==null && v2==null) return 0;
		if(v1!=null && v2==null) return 1;
		if(v1==null && v2!=null) return -1;
		String v1Major = v1.getVersionMajor();
		String v2Major = v2.getVersionMajor();
		if(v1Major==null && v2Major==null) return 0;
		if(v1Major!=null && v2Major==null) return 1;
		if(v1Major==null && v2Major!=null) return -1;
		return compareVersionStrings(v1Major, v2Major);
	} 

	public static int compareVersionMajorMinorOnly(GenericVersion v1, GenericVersion v2) {
		int i = compareVersionMajorOnly(v1, v2);
		// Past this check v1 is non-null, and i==0 then means v2 is too, since a null v2 would
		// have returned 1.
		if(i!=0 || v1==null){
			return i;
		}
		String v1Minor = v1.getVersionMinor();
		String v2Minor = v2.getVersionMinor();
		if(v1Minor==null && v2Minor==null) return 0;
		if(v1Minor!=null && v2Minor==null) return 1;
		if(v1Minor==null && v2Minor!=null) return -1;
		return compareVersionStrings(v1Minor, v2Minor);
	}

	/**
	 * Compares dotted versions part by part, all-digit parts as numbers, so "1.10" follows "1.9".
	 * Null sorts first; when the parts tie, the plain strings decide.
	 */
	public static int compareVersionStrings(String s1, String s2) {
		if(s1==null || s2==null) return ObjectHelper.comparesTo(s1, s2);
		String[] p1=s1.split("\\.");
		String[] p2=s2.split("\\.");
		for(int k=0; k<p1.length && k<p2.length; k++){
			// BigInteger keeps long digit runs from overflowing; a part such as 1a falls back to
			// String.compareTo.
			int i=p1[k].matches("\\d+") && p2[k].matches("\\d+") ? new BigInteger(p1[k]).compareTo(new BigInteger(p2[k])) : p1[k].compareTo(p2[k]);
			if(i!=0) return i;
		}
		// Example: 1.2 against 1.2.0 ties on the shared parts, so plain compareTo ranks 1.2 first;
		// 01 against 1 ties numerically, then the strings decide.
		return s1.compareTo(s2);
	}

	public static String getUniqueId(GenericVersion version){
		// Concatenation writes a null part as the text null, and the two parts are joined without
		// a separator before hashing.
		String s = version==null?"":""+version.getVersion();
		s+=version==null?"":""+version.getMinorRevision();
		return MD5Util.getMD5FromString(s);
	}

}
