package com.welmevio.framework.spec.script;

/**
 * Static access to the current thread's context item. Every method except hasContext throws when
 * no item has been pushed on this thread.
 */
public class ScriptExecutorContextUtil {
    private ScriptExecutorContextUtil() {
    }

    /**
     * Returns the attribute of the current context item matching the provided name else, null.
     *
     * @param attname context data name.
     * @return context object or null.
     */
    public static Object getAttribute(String attname) {
        return ScriptExecutorContext.getCurrentItem().getAttribute(attname);
    }

    /**
     * Sets an object by name in the current context item.
     *
     * @param attname context data name.
     * @param value   context object.
     */
    public static void setAttribute(String attname, Object value) {
        ScriptExecutorContext.getCurrentItem().setAttribute(attname, value);
    }

    /**
     * Remove the property with the given name if previously set.
     *
     * @param attname the name of the property to remove.
     */
    public static void resetAttribute(String attname) {
        ScriptExecutorContext.getCurrentItem().resetAttribute(attname);
    }

    /**
     * Check this first when the calling code may run outside ScriptExecutor.start().
     */
    public static boolean hasContext() {
        return ScriptExecutorContext.hasContext();
    }
}
