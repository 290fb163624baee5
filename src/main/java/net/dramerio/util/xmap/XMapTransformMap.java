/*
 * A TransformMap over an existing map whose value transform leaves null, maps, lists and iterators
 * as they are and turns any other value into its toString text; keys pass unchanged.
 */
package net.dramerio.util.xmap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dramerio.util.TransformMap;

public class XMapTransformMap extends TransformMap {
    public XMapTransformMap(final Map internalMap) {
        super(internalMap);
    }

    @Override
    public Object transformValue(final Object value) {

        if (value == null) {
            return null;
        }

        if (value instanceof Map || value instanceof List || value instanceof Iterator) {
            return value;
        }

        return value.toString();
    }

    @Override
    public Object transformKey(final Object key) {
        return key;
    }
}
