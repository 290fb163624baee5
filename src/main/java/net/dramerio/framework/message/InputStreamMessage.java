/*
 * Message carrying stream content and a stream name, with the content held as a Base64 string in
 * encoded, filled when a stream is set or a map is read. setInternal drains the given stream at
 * once, so that stream is consumed by the call. getInternal returns a new ByteArrayInputStream
 * over the decoded bytes each time, so it can be read repeatedly. toXMap and fromXMap move the
 * string under "streamContent", and the shared lock guards each write of encoded.
 */
package net.dramerio.framework.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.Base64;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public abstract class InputStreamMessage extends AbstractMessage {

    public static final String ERROR = "___INTERNAL_ERROR___";

    /**
     * Hides AbstractMessage.type so fromXMap can check the decoded map against the type given at
     * construction.
     */
    private String type;

    protected InputStream internal;

    protected String streamName;

    protected Object lock = new Object();

    /**
     * Transient, so Java serialization leaves it out; it is the copy of the content that
     * getInternal reads.
     */
    protected transient String encoded = null;

    protected InputStreamMessage(String type) {
        super(type);
        this.type = type;
    }

    public Map toXMap() {
        Map result = super.toXMap();
        XMLMarshallableUtil.setString(result, "streamName", getStreamName());
        synchronized (lock) {
            // Encodes only when no content has been set or read yet; otherwise the cached string
            // is reused.
            if (encoded == null) {
                encoded = internalEncoding(getInternal());
            }
        }
        XMLMarshallableUtil.setString(result, "streamContent", encoded);
        return result;
    }

    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);

        setStreamName(XMLMarshallableUtil.getString(m, "streamName"));
        synchronized (lock) {
            encoded = XMLMarshallableUtil.getString(m, "streamContent");
        }
        // Passing the decoded stream to setInternal re-encodes the same bytes and replaces encoded
        // with that fresh encoding.
        setInternal(internalDecoding(encoded));
        assertMessageType(type);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!super.equals(o)) {
            return false;
        }
        if (o instanceof InputStreamMessage) {
            InputStreamMessage other = (InputStreamMessage) o;
            // Equality also needs matching stream names; a null name makes two distinct objects
            // unequal.
            if (streamName == null) {
                return false;
            }
            if (streamName.equals(other.getStreamName())) {
                return true;
            }
        }
        return false;
    }

    // ---------- Getters/Setters -----------

    public void setInternal(InputStream internal) {
        this.internal = internal;
        synchronized (lock) {
            encoded = internalEncoding(internal);
        }
    }

    public InputStream getInternal() {
        return internalDecoding(encoded);
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamName() {
        return this.streamName;
    }

    // ---------- Private Utils -----------

    private String internalEncoding(InputStream is) {
        try {
            // Reads the stream until its end, whatever available() reports.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, n);
            }
            byte[] bb = out.toByteArray();
            return Base64.encodeBytes(bb, 2);
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure yields the encoding of the ERROR marker text in place of the content.
            return Base64.encodeBytes(ERROR.getBytes(), 2);
        }
    }

    private InputStream internalDecoding(String encoded) {
        byte[] bb = Base64.decode(encoded);
        return new ByteArrayInputStream(bb);
    }

}
