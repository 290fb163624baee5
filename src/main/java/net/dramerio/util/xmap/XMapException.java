/*
 * Checked base exception extended by the xmap dump and parse exceptions; each constructor passes
 * its message or cause straight to Exception.
 */
package net.dramerio.util.xmap;

public class XMapException extends Exception {

    private static final long serialVersionUID = -1L;

    public XMapException(final String message) {
        super(message);
    }

    public XMapException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public XMapException(final Throwable cause) {
        super(cause);
    }

}
