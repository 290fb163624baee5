package net.dramerio.util.xmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Object able to parse an xml a "xmap" equivalence.
 */
public interface XMapParser {

    /**
     * Gets a xmap for the given string containing (at its root level) a "xmap" specification.
     */
    public Map loadFromString(final String text, boolean validate) throws XMapParseException;

    /**
     * Gets an string xml of an xmap.
     */
    public String mapToString(String rootTagName, Map m, boolean validate) throws XMapDumpException;

    /**
     * Loads a map from binary data.
     */
    public Map loadFromBinary(final byte[] bin, boolean validate) throws XMapParseException;

    /**
     * Writes it in a binary format, saving the name of the entity for the root level.
     */
    public byte[] mapToBinary(String rootTagName, Map m, final String encoding, boolean validate) throws XMapDumpException;

    /**
     * Reads from a stream an xmap.
     */
    public Map loadFromInputStream(final InputStream in, boolean validate) throws XMapParseException, IOException;

    /**
     * Writes to a stream the set of tags specification.
     */
    public void mapToStream(String rootTagName, Map m, final OutputStream out, final String encoding, boolean validate) throws XMapDumpException, IOException;

}
