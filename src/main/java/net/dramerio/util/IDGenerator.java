/*
 * Hands out process-wide ids: string ids are a prefix, an underscore and one counter shared by all
 * prefixes, and long ids come from a separate counter per type. Both methods lock on the class.
 */
package net.dramerio.util;

import org.agrona.collections.Long2LongHashMap;

public class IDGenerator {
	private static int nodeid_counter = 0;
	/**
	 * -1 is the map's missing value; containsKey decides the start, so the first id for each type
	 * is 1.
	 */
	private static Long2LongHashMap longIds = new Long2LongHashMap(-1);
	
	public static String generateNewId() {
		return generateNewId(null);
	}
	
	// Returns the type prefix followed by a process-wide increasing counter
	public static synchronized String generateNewId( String type ){
		nodeid_counter = nodeid_counter + 1;
		if ( type == null ){
			type = "id";
		}
		
		return type + "_" + nodeid_counter;
	}

	public static synchronized long generateNewIdLong( long type ){
		long current;
		if(!longIds.containsKey(type)) {
			current = 0;
		} else {
			current = longIds.get(type);
		}
		longIds.put(type, ++current);

		return current;
	}
	
}
