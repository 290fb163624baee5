package net.dramerio.framework.condition;

import net.dramerio.util.xmap.XMLMarshallable;

/**
 * Base interface for all conditions.
 */
public interface Condition extends XMLMarshallable
{

}
