package com.welmevio.framework.spec.monitor;

import java.io.IOException;
import java.util.List;

/**
 * The interface could be implemented by any object to be monitored.
 */
public interface Monitorable {

    /**
     * Retrieves monitor data starting at OID given. The root id of this object must be consistent with the
     * OID given for this method to be invoked.
     * @param oid The oid value to be retrieved
     * @return the monitored data pair.
     */
    public List<OIDEntry> getMonitoredData(String oid) throws IOException;

    /**
     * The root OID that will be used as entry point for browsing the children values of this object.
     * @return
     */
    public String getRootOID();

    /**
     * The lis of OIDs supported by this object.
     * @return the list of the OID supported objects. Must be referenced by its name to allow leaf customization.
     */
    public List<String> getOIDs();

    /**
     * If this monitored object serve the requested oid.
     * @param oid
     * @return
     */
    public default boolean serves(String oid) {
        // Plain string prefix test against getRootOID(). A null oid is never served.
        return oid != null && oid.startsWith(getRootOID());
    }
}
