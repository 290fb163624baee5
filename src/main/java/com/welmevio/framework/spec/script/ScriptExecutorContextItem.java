/*
 * Holds named attributes for one context entry. The map is created on the first setAttribute,
 * reads before that return null, and every access locks the item.
 */
package com.welmevio.framework.spec.script;

import java.util.HashMap;
import java.util.Map;

class ScriptExecutorContextItem implements Cloneable {
    private Map attributes;

    void onPop() {
    }

    /**
     * Object.clone copies fields shallowly, so a clone shares the same attributes map once one
     * exists.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error("This should never happen!");
        }
    }

    synchronized Object getAttribute(String attname) {
        if (attributes == null)
            return null;
        else
            return attributes.get(attname);
    }

    synchronized void setAttribute(String attname, Object value) {
        if (attributes == null)
            attributes = new HashMap();

        attributes.put(attname, value);
    }

    synchronized void resetAttribute(String attname) {
        if (attributes == null)
            return;
        attributes.remove(attname);
    }
}
