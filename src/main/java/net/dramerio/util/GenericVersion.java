package net.dramerio.util;

import net.dramerio.util.xmap.XMLMarshallable;

/**
 * Raw Comparable, so compareTo takes an Object and implementations must cast.
 */
public interface GenericVersion extends Comparable, XMLMarshallable {

	/**
	 * Devuelve la versión en representacion de un punto: 1.0.10, 1.0.44181.
	 */
	public String getVersion();

	/** java1, indra2 */
	public String getVersionMajor();

	/** 1000133 1000121 1000099 */
	public String getVersionMinor();

	/** .1 de 1.1 */
	public String getVersionRevision();

	/** .1 de 1.1.1 */
	public String getMinorRevision();

	/** mayor y menor revision */
	public String getCompleteVersion();

	public String getId();

	public GenericVersion getThreePartsVersion();

}
