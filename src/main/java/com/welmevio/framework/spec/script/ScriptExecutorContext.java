/*
 * Keeps a per-thread stack of context items in a ThreadLocal. pushContextItem creates the thread's
 * stack on first use and adds the item on top. popContextItem removes the top item, and
 * getCurrentItem reads it without removing it. Both throw a RuntimeException when the thread has
 * nothing pushed.
 */
package com.welmevio.framework.spec.script;

import java.util.LinkedList;

class ScriptExecutorContext {
    private ScriptExecutorContext() {
    }

    private final static ThreadLocal context = new ThreadLocal();

    private LinkedList st = new LinkedList();

    static void pushContextItem(ScriptExecutorContextItem ctxt) {
        ScriptExecutorContext ct = (ScriptExecutorContext) context.get();
        if (ct == null) {
            ct = new ScriptExecutorContext();
            context.set(ct);
        }
        // The head of the list is the most recently pushed item, so nested pushes shadow outer
        // ones until popped.
        ct.st.addFirst(ctxt);
    }

    static ScriptExecutorContextItem popContextItem() {
        ScriptExecutorContext ct = (ScriptExecutorContext) context.get();
        ScriptExecutorContextItem retval;
        if (ct == null) {
            throw new RuntimeException(
                    "ScriptExecutorContext POPPING UNDEFINED CONTEXT1");
        } else {
            if (ct.isEmpty()) {
                throw new RuntimeException(
                        "ScriptExecutorContext POPPING UNDEFINED CONTEXT");
            } else {
                retval = (ScriptExecutorContextItem) ct.st.removeFirst();
            }
            // Dropping the ThreadLocal once the stack is empty makes hasContext return false again
            // and stops the thread holding the empty object.
            if (ct.st.isEmpty()) {
                context.remove();
            }
        }
        return retval;
    }

    /**
     * Throws instead of returning null, so attribute access outside a push/pop pair fails loudly.
     */
    static ScriptExecutorContextItem getCurrentItem() {
        ScriptExecutorContext ct = (ScriptExecutorContext) context.get();
        if (ct == null) {
            throw new RuntimeException(
                    "ScriptExecutorContext POPPING UNDEFINED CONTEXT2");
        } else {
            if (ct.isEmpty()) {
                throw new RuntimeException(
                        "ScriptExecutorContext POPPING UNDEFINED CONTEXT3");
            } else {
                return (ScriptExecutorContextItem) ct.st.getFirst();
            }
        }
    }

    boolean isEmpty() {
        return st.isEmpty();
    }

    public static boolean hasContext() {
        return context.get() != null;
    }
}
