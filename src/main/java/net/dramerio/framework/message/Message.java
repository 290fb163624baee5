package net.dramerio.framework.message;

import java.util.Date;

import net.dramerio.util.xmap.XMLMarshallable;

/**
 * Common contract for framework messages. Status holds one of the two constants below.
 */
public interface Message extends XMLMarshallable {

    public static final String STATUS_OK = "OK";

    public static final String STATUS_ERROR = "ERROR";

    /**
     * Get internal type.
     */
    public String getType();

    /**
     * Get internal status for reply.
     * 
     * @return OK or ERROR
     */
    public String getStatus();

    /**
     * Get internal timestamp.
     */
    public Date getDate();

    /**
     * Set internal status for reply.
     * 
     * @param string
     *            "OK" or "ERROR"
     */
    public void setStatus(String string);

}
