/*
 * XMapException declared by the XMapParser load methods; both constructors only forward message
 * and cause upward.
 */
package net.dramerio.util.xmap;

public class XMapParseException extends XMapException {

    private static final long serialVersionUID = -1L;

    public XMapParseException(final String message) {
        super(message);
    }

    public XMapParseException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
