/*
 * Contract for converting marshallable objects to XMap text or bytes, optionally in a named
 * character encoding, and back from text, bytes or an input stream. The byte reader also takes an
 * int type selector that the implementation interprets. Encoding or parsing problems surface as
 * InvalidFormatException, and stream reads can also throw IOException.
 */
package net.dramerio.framework.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallable;

public interface MessageMarshalling {

    public String toXMapString(XMLMarshallable message) throws InvalidFormatException;

    public byte[] toXMapByteArray(XMLMarshallable message) throws InvalidFormatException;

    public byte[] toXMapByteArray(XMLMarshallable message, String encoding) throws InvalidFormatException, UnsupportedEncodingException;

    /**
     * @return an instance of XMLMarshallable
     */
    public XMLMarshallable fromXMapString(String xml) throws InvalidFormatException;

    public XMLMarshallable fromXMapByte(byte[] bytes, int type) throws InvalidFormatException;

    public XMLMarshallable fromInputStream(InputStream is) throws InvalidFormatException, IOException;

}
