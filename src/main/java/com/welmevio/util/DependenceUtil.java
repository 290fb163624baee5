package com.welmevio.util;

import net.dramerio.util.GenericVersion;
import net.dramerio.util.MD5Util;
import net.dramerio.util.ObjectHelper;

public class DependenceUtil {

	public DependenceUtil() {

	}

	/**
	 * A null version sorts before any non-null version, and two nulls compare equal. Minor
	 * revision breaks ties on version.
	 */
	public static int compareVersions(GenericVersion v1, GenericVersion v2) {
		if(v1==null && v2==null) return 0;
		if(v1!=null && v2==null) return 1;
		if(v1==null && v2!=null) return -1;
		int i=0;
		i=ObjectHelper.comparesTo(v1.getVersion(), v2.getVersion());
		if(i!=0){
			return i;
		}
		return ObjectHelper.comparesTo(v1.getMinorRevision(), v2.getMinorRevision());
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
		return ObjectHelper.comparesTo(v1Major, v2Major);
	} 

	public static int compareVersionMajorMinorOnly(GenericVersion v1, GenericVersion v2) {
		int i = compareVersionMajorOnly(v1, v2);
		// When i == 0 and v1 is null, v2 is null too, so this returns 0 before dereferencing
		// either.
		if(i!=0 || v1==null){
			return i;
		}
		String v1Minor = v1.getVersionMinor();
		String v2Minor = v2.getVersionMinor();
		if(v1Minor==null && v2Minor==null) return 0;
		if(v1Minor!=null && v2Minor==null) return 1;
		if(v1Minor==null && v2Minor!=null) return -1;
		return ObjectHelper.comparesTo(v1Minor, v2Minor);
	}

	/**
	 * Every null version hashes the same input, so all null versions share one id.
	 */
	public static String getUniqueId(GenericVersion version){
		String s = version==null?"":""+version.getVersion();
		s+=version==null?"":""+version.getMinorRevision();
		return MD5Util.getMD5FromString(s);
	}

}
