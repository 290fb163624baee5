/*
 * Keeps a per-thread stack of TransactionContextItem objects in a ThreadLocal. Pushing creates the
 * thread's stack on first use. Popping removes the ThreadLocal entry once the stack is empty, so
 * hasContext is true only while at least one item is pushed. getCurrentItem reads the top item
 * without removing it. Both it and popContextItem throw RuntimeException when the thread has no
 * pushed item.
 */
package com.welmevio.util.spec.transaction;

import java.util.LinkedList;

class TransactionContext {   

    private TransactionContext(){}

    private static final ThreadLocal context = new ThreadLocal();

    private LinkedList st;

    {
        st = new LinkedList();
    }

    static void pushContextItem(TransactionContextItem ctxt) {
        TransactionContext ct = (TransactionContext)context.get();
        if (ct == null) {
            ct = new TransactionContext();
            context.set(ct);
        }
        // addFirst makes the newest item the top, so a nested push hides the outer item until it
        // is popped.
        ct.st.addFirst(ctxt);
    }

    static TransactionContextItem popContextItem() {
        TransactionContext ct = (TransactionContext)context.get();
        if (ct == null) throw new RuntimeException("TransactionContext POPPING UNDEFINED CONTEXT1");
        if (ct.isEmpty()) throw new RuntimeException("TransactionContext POPPING UNDEFINED CONTEXT");
        TransactionContextItem retval = (TransactionContextItem)ct.st.removeFirst();
        if (ct.st.isEmpty()) {
            context.remove();
        }
        return retval;
    }

    static TransactionContextItem getCurrentItem() {
        TransactionContext ct = (TransactionContext)context.get();
        if (ct == null) throw new RuntimeException("TransactionContext POPPING UNDEFINED CONTEXT2");
        if (ct.isEmpty()) throw new RuntimeException("TransactionContext POPPING UNDEFINED CONTEXT3");
        return (TransactionContextItem)ct.st.getFirst();
    }

    boolean isEmpty() {
        return st.isEmpty();
    }

    public static boolean hasContext() {
        return context.get() != null;
    }

}
