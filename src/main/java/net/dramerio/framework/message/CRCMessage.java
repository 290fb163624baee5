/*
 * Adds a checksum to a message, computed over the type, the timestamp in milliseconds and a
 * subclass string from crcValue, and carried in the XMap as a decimal "crc" entry. Call updateCRC
 * once all fields are set, since verifyCRC recomputes the same string and compares it with the
 * stored value.
 */
package net.dramerio.framework.message;

import com.welmevio.util.CRCUtil;

import java.io.IOException;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public abstract class CRCMessage extends AbstractMessage {

    protected long crc;

    protected CRCMessage(String type) {
        super(type);
    }

    public void updateCRC() {
        try {
            this.crc = CRCUtil.calulateCRC(internalCrc() + crcValue());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean verifyCRC() {
        String s = internalCrc() + crcValue();
        try {
            return CRCUtil.verifyCRC(s, this.crc);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    protected abstract String crcValue();

    private String internalCrc() {
        // For type "ping", ts 1000 and crcValue "abc", the checked string is "ping1000abc".
        return getType() + "" + getDate().getTime();
    }

    public Map toXMap() {
        Map m = super.toXMap();
        XMLMarshallableUtil.setString(m, "crc", Long.toString(this.crc));
        return m;
    }

    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);
        try {
            // A missing or non-numeric entry prints a stack trace and leaves crc as it was;
            // nothing here verifies the value read.
            this.crc = Long.parseLong(XMLMarshallableUtil.getString(m, "crc"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
