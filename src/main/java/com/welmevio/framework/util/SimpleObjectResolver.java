/*
 * Resolves every context to the same object, read from the "object" configuration entry during
 * initialization. Each resolution echoes the given context and has no relative context.
 */
package com.welmevio.framework.util;

import com.welmevio.framework.spec.ObjectResolved;
import com.welmevio.framework.spec.ObjectResolver;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

public class SimpleObjectResolver extends InitializableBase implements
        ObjectResolver {
    /**
     * Null until onInit runs; getObject reads this field on each call, so it reflects the value at
     * call time.
     */
    protected Object ph;

    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        ph = ch.getObject("object");
    }

    /**
     * The context string is not interpreted; it is only returned as the original context.
     */
    public ObjectResolved resolve(final String context) {
        return new ObjectResolved() {
            public String getOriginalContext() {
                return context;
            }

            public Object getObject() {
                return ph;
            }

            public String getRelativeContext() {
                return null;
            }
        };
    }
}
