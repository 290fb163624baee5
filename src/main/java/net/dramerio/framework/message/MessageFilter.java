/*
 * Named, marshallable predicate that accepts or rejects a message.
 */
package net.dramerio.framework.message;

import net.dramerio.util.xmap.XMLMarshallable;

public interface MessageFilter extends XMLMarshallable {

    public String getName();

    public boolean accept(Message message);

}
