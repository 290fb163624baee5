package net.dramerio.util.xmap;

/**
 * This exception cames from trying to dump a xmap to a string.
 */
public class XMapDumpException extends XMapException {

    private static final long serialVersionUID = -1L;

    public XMapDumpException(final String message) {
        super(message);
    }

    public XMapDumpException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public XMapDumpException(final Throwable cause) {
        super(cause);
    }

}
