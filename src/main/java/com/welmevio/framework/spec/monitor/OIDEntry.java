package com.welmevio.framework.spec.monitor;

import net.dramerio.util.xmap.XMLMarshallable;

/**
 * Interface for a monitor data entry. The value of this entry will be built in form of String
 * so it could be transfered through diferent media.
 *
 */
public interface OIDEntry extends XMLMarshallable {

    /**
     * The OID id
     * @return
     */
    public String getOID();

    /**
     * The value of the OID. This should be a String to allow transfer.
     * @return
     */
    public String getValue();
}
