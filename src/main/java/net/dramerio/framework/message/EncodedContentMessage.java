/*
 * Message carrying a raw byte array and a stream name, written to the XMap as "streamName" plus
 * Base64 text under "streamContent", and decoded back on read. The type given at construction is
 * kept in a private field so that fromXMap can check the decoded map carries that same type. The
 * bytes are set with setInternal before serializing.
 */
package net.dramerio.framework.message;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.Base64;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public abstract class EncodedContentMessage extends AbstractMessage {

    /**
     * Text whose encoding is written in place of the content when encoding throws.
     */
    public static final String ERROR = "___INTERNAL_ERROR___";

    /**
     * Hides AbstractMessage.type: it keeps the constructor's value, while the inherited field is
     * overwritten by fromXMap.
     */
    private String type;

    protected byte[] internal;

    protected String streamName;

    protected EncodedContentMessage(String type) {
        super(type);
        this.type = type;
    }

    public Map toXMap() {
        Map result = super.toXMap();
        XMLMarshallableUtil.setString(result, "streamName", getStreamName());
        String encoded = internalEncoding(getInternal());
        XMLMarshallableUtil.setString(result, "streamContent", encoded);
        return result;
    }

    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);

        setStreamName(XMLMarshallableUtil.getString(m, "streamName"));
        String encoded = XMLMarshallableUtil.getString(m, "streamContent");
        setInternal(internalDecoding(encoded));
        // Compares the type read from the map with the one this object was built with; a subclass
        // of type "a" reading a map of type "b" throws InvalidFormatException.
        assertMessageType(type);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!super.equals(o)) {
            return false;
        }
        if (o instanceof EncodedContentMessage) {
            EncodedContentMessage other = (EncodedContentMessage) o;
            // Equality also needs matching stream names; a null name makes two distinct objects
            // unequal even when the other's name is null too.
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

    public void setInternal(byte[] internal) {
        // Stores the array reference, so later changes by the caller show up in the next encoding.
        this.internal = internal;
    }

    public byte[] getInternal() {
        return this.internal;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamName() {
        return this.streamName;
    }

    // ---------- Private Utils -----------

    private String internalEncoding(byte[] bytes) {
        try {
            return Base64.encodeBytes(bytes, 2);
        } catch (Exception e) {
            e.printStackTrace();
            return Base64.encodeBytes(ERROR.getBytes(), 2);
        }
    }

    private byte[] internalDecoding(String encoded) {
        return Base64.decode(encoded);
    }

}
