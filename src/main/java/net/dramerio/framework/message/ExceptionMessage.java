/*
 * Error message of type "exception" that also carries the stack trace of a Throwable as text under
 * the "stack" key. The throwable is turned into text at construction, with lines joined by the
 * platform line separator, and only that text is kept, so it survives marshalling to the map and
 * back.
 */
package net.dramerio.framework.message;

import java.util.Date;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ThrowableUtils;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class ExceptionMessage extends ErrorMessage {

    public static String TYPE = "exception";

    protected String stackTrace;

    public ExceptionMessage() {
        this(null);
    }

    public ExceptionMessage(Throwable throwable) {
        // With a null throwable the message is the empty string; otherwise it is
        // throwable.getMessage(), which may itself be null.
        this((throwable == null) ? "" : throwable.getMessage(), throwable);
    }

    public ExceptionMessage(String message, Throwable throwable) {
        // The parent receives TYPE as its message argument; the following lines reset type to
        // "exception" and replace the message through setMessage.
        super(TYPE);
        this.type = TYPE;
        // Stamps the current time through setDate rather than keeping the constructor's raw
        // timestamp.
        setDate(new Date());
        setMessage(message);
        setThrowable(throwable);
    }

    public Map toXMap() {
        Map result = super.toXMap();
        result.put("stack", getStackTrace());
        return result;
    }

    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);
        assertMessageType(TYPE);
        // The "stack" entry is mandatory, so a map without it is rejected.
        setStackTrace(XMLMarshallableUtil.getStringParameter(m, "stack", (String) null, true));
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!super.equals(o)) {
            return false;
        }

        if (o instanceof ExceptionMessage) {
            ExceptionMessage other = (ExceptionMessage) o;
            // Stack traces are compared null-safely, on top of the parent's checks.
            if ((this.stackTrace == null) ? (other.stackTrace != null) : !this.stackTrace.equals(other.stackTrace)) {
                return false;
            }
            return true;
        }
        return false;
    }

    // ---------- Getters/Setters -----------

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    private void setThrowable(Throwable throwable) {
        setStackTrace(ThrowableUtils.getStackTrace(throwable, System.getProperty("line.separator")));
    }

}
