package com.welmevio.framework.spec.monitor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

/**
 * The interface to be used for implementing SNMP handlers.
 *
 */
public interface SNMPHandler {

    /**
     * Key for the options map passed to init.
     */
    public static final String COMMUNITY_PASS = "COMMUNITY_PASS";

    /**
     * Initializes the handler.
     * @param host The host to be used by the handler.
     * @param options
     */
    void init(InetAddress host, Map options) throws IOException;

    /**
     * Obtains the data pairs for the oid given.
     * @param oid
     * @return
     */
    List<OIDEntry> getData(String oid) throws IOException;
}
