/*
 * Contract for building messages: a new instance by type or by family and action, or an
 * XMLMarshallable rebuilt from an XMap, optionally with a given type or with strict checking.
 */
package net.dramerio.framework.message;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallable;

public interface MessageFactory {

    public XMLMarshallable fromXMap(Map m) throws InvalidFormatException;

    public Message newInstance(String type) throws MessageException;

    public XMLMarshallable fromXMap(Map m, String type) throws InvalidFormatException;

    public Message newInstance(String family, String action) throws MessageException;
    public XMLMarshallable fromXMap(Map m, boolean strict) throws InvalidFormatException;

}
