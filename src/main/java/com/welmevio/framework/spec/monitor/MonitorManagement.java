package com.welmevio.framework.spec.monitor;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * The interface that defines monitor management.
 *
 */
public interface MonitorManagement {

    /**
     * Registers an {@link Monitorable} to be monitored.
     * @param monitorable
     */
    public void register(Monitorable monitorable);

    /**
     * Unregisters an {@link Monitorable} to be monitored.
     * @param monitorable the {@link Monitorable} to be unregistered.
     */
    public void unregister(Monitorable monitorable);

    /**
     *
     * @return A collection of monitored objects.
     */
    public Collection<Monitorable> getMonitored();

    /**
     * Retrieves OID's value for the oid given. The search process will start from the root looking for
     * valid monitoreables that will construct the response.
     * @param oid
     * @return
     * @throws IOException
     */
    public List<OIDEntry> getOIDvalue(String oid) throws IOException;

}
