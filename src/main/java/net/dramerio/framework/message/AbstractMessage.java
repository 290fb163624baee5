/*
 * Base for messages that carry a type, a timestamp in milliseconds, a status string and a sync
 * flag, and that convert to and from an XMap (a Map) and a byte array. toXMap writes these four
 * fields unless hiddenAttributes names them, and fromXMap reads them back. The byte form is built
 * from the same map, so subclasses that extend toXMap and fromXMap extend the byte form too.
 * Equality and hashing use only type and timestamp. Subclasses call assertMessageType after
 * reading to reject a map of another type.
 */
package net.dramerio.framework.message;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import com.welmevio.serializable.ByteArrayContainer;
import com.welmevio.serializable.ByteArrayEncoderManager;
import com.welmevio.serializable.ByteArrayMarshallable;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.DateUtil;
import net.dramerio.util.Formats;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.xmap.AbstractXMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;
import net.dramerio.util.xmap.XMapDumpException;
import net.dramerio.util.xmap.XMapManager;

public abstract class AbstractMessage extends AbstractXMLMarshallable implements Message, ByteArrayMarshallable {

    protected String type;

    protected long ts;

    protected String status;

    protected boolean sync;

    /**
     * Rejects a null type with NullPointerException, stamps the current time in milliseconds and
     * sets status "OK"; a class implementing SynchMessage starts with sync set to true.
     */
    protected AbstractMessage(String paramType) {
        if (paramType == null) {
            throw new NullPointerException("type is null");
        }
        this.type = paramType;
        this.ts = System.currentTimeMillis();
        if (this instanceof SynchMessage) {
            this.sync = true;
        }
        setStatus("OK");
    }

    /**
     * No-argument form for instances filled later by fromXMap: type stays null and ts stays 0
     * until then.
     */
    protected AbstractMessage() {
        setStatus("OK");
    }

    /**
     * Compares the required type with getType, which after fromXMap holds the "type" entry read
     * from the map; a mismatch throws InvalidFormatException naming the actual type.
     */
    protected void assertMessageType(String requiredType) throws InvalidFormatException {
        if (requiredType == null) {
            throw new NullPointerException("requiredType is null");
        }
        if (!requiredType.equals(getType())) {
            throw new InvalidFormatException("Invalid message type: " + getType());
        }
    }

    public Map toXMap() {
        Map m = super.toXMap();
        // Each field is written only when hiddenAttributes is null or does not list its name, so a
        // subclass can leave, say, "ts" out of the output.
        if ((hiddenAttributes == null) || (!hiddenAttributes.contains("type"))) {
            XMLMarshallableUtil.setString(m, "type", this.type);
        }
        if ((hiddenAttributes == null) || (!hiddenAttributes.contains("ts"))) {
            XMLMarshallableUtil.setLong(m, "ts", this.ts);
        }
        if ((hiddenAttributes == null) || (!hiddenAttributes.contains("status"))) {
            XMLMarshallableUtil.setString(m, "status", getStatus());
        }

        if ((hiddenAttributes == null) || (!hiddenAttributes.contains("sync"))) {
            XMLMarshallableUtil.setBoolean(m, "sync", this.sync);
        }

        return m;
    }

    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);

        // Sync defaults to false when the map has no "sync" entry; status and sync go through the
        // setters, so subclass overrides such as OKMessage's are used.
        this.type = XMLMarshallableUtil.getString(m, "type");
        this.ts = XMLMarshallableUtil.getLong(m, "ts");
        setStatus(XMLMarshallableUtil.getString(m, "status"));
        setSync(XMLMarshallableUtil.getBoolean(m, "sync", false));
    }

    /**
     * The byte form is the XMap's entries in a version "1" container.
     */
    public byte[] toByteArray() {
        ByteArrayContainer c = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
        c.putAll(toXMap());
        return c.toByteArray();
    }

    /**
     * Decodes the whole array; content must not be null, since its length is read first.
     */
    public void fromByteArray(byte[] content) throws InvalidFormatException {
        fromByteArray(content, 0, content.length);
    }

    public void fromByteArray(byte[] content, int offset, int length) throws InvalidFormatException {
        // Fills a fresh container from the given slice and then reads it as an XMap, so every
        // fromXMap override also runs on byte input.
        ByteArrayContainer c = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
        c.fromByteArray(content, offset, length);
        fromXMap(c);
    }

    /**
     * Builds a new map on each call rather than returning stored data.
     */
    public Map getData() {
        return toXMap();
    }

    /**
     * Two messages are equal when their types are equal (or both null) and their timestamps match;
     * status and sync are ignored, and subclasses add their own fields on top.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof AbstractMessage) {
            AbstractMessage other = (AbstractMessage) o;
            if ((this.type == null) ? (other.type != null) : !this.type.equals(other.type)) {
                return false;
            } else if (this.ts != other.ts) {
                return false;
            }
            return true;
        }
        return false;
    }

    public int hashCode() {
        int h = (this.type == null) ? 0 : this.type.hashCode();
        // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves; for ts
        // 0x100000001 the fold gives 0, so the result is 31 times the type hash.
        return 31 * h + (int) (this.ts ^ (this.ts >>> 32));
    }

    /**
     * A void value gives null; a value that fails to parse throws InvalidFormatException naming
     * the human-readable name if given, else the key; a null result for a mandatory parameter also
     * throws.
     */
    protected Date getDateParameter(Map m, String paramName, String paramHumanReadableName, boolean mandatory)
            throws InvalidFormatException {
        String sparam = XMLMarshallableUtil.getStringParameter(m, paramName, paramHumanReadableName, mandatory);
        Date result = null;
        if (!ObjectHelper.isVoid(sparam)) {
            try {
                result = getInternalDateTimeFormatter().parse(sparam);
            } catch (ParseException pex) {
                throw new InvalidFormatException(
                        ((paramHumanReadableName != null) ? paramHumanReadableName : paramName) + " value is not valid: " + sparam, pex);
            }
        }
        if ((result == null) && mandatory) {
            throw new InvalidFormatException("Missing field " + ((paramHumanReadableName != null) ? paramHumanReadableName : paramName));
        }
        return result;
    }

    /**
     * Subclasses can override this to parse dates with another formatter.
     */
    protected DateFormat getInternalDateTimeFormatter() {
        return Formats.getInternalDateTimeFormatter();
    }

    public String getType() {
        return type;
    }

    /**
     * Returns a new Date each call, so callers cannot change ts through it.
     */
    public Date getDate() {
        return new Date(ts);
    }

    public void setDate(Date date) {
        if (date == null) {
            throw new NullPointerException("date is null");
        } else {
            // The stored time passes through DateUtil.getDateWithoutMillis, while the constructor
            // keeps System.currentTimeMillis as it is.
            Date d = DateUtil.getDateWithoutMillis(date);
            this.ts = d.getTime();
        }
    }

    public String toString() {
        String s;
        try {
            // Renders the XMap with the type as its name; a dump failure prints the stack trace
            // and returns the exception message instead of throwing.
            s = XMapManager.getDefaultParser().mapToString(getType(), toXMap(), false);
        } catch (XMapDumpException e) {
            e.printStackTrace();
            s = e.getMessage();
        }
        return s;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isSync() {
        return sync;
    }

}
