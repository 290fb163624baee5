/*
 * Keeps a separate stack of LantronixContextItem objects for each thread in one static
 * ThreadLocal. Pushing lazily creates the calling thread's stack; popping removes the newest item
 * and clears the ThreadLocal once the stack empties, so hasContext reports whether the calling
 * thread has any pushed item. Each pop must match an earlier push on the same thread.
 */
package com.welmevio.lantronix;

import java.util.LinkedList;

/**
 * Thread-local stack of context items for processing Lantronix packets
 *
 */
class LantronixContext {
    private LantronixContext() { // NOSONAR
    }
    
    private static final ThreadLocal context=new ThreadLocal();
    
    /**
     * The head is the newest item: addFirst pushes, getFirst peeks, removeFirst pops.
     */
    private LinkedList st=new LinkedList();
    
    static void pushContextItem(LantronixContextItem ctxt) {
        LantronixContext ct=(LantronixContext)context.get();
        if (ct==null) {
            ct=new LantronixContext();
            context.set(ct);
        }
        ct.st.addFirst(ctxt);
    }
    
    static LantronixContextItem popContextItem() {
        LantronixContext ct=(LantronixContext)context.get();
        if (ct==null) throw new RuntimeException("LantronixContext POPPING UNDEFINED CONTEXT1"); 
        if (ct.isEmpty()) throw new RuntimeException("LantronixContext POPPING UNDEFINED CONTEXT"); 
        LantronixContextItem retval=(LantronixContextItem)ct.st.removeFirst();
        // Clearing the ThreadLocal here keeps no empty stack attached to the thread.
        if (ct.st.isEmpty()) context.remove();
        return retval;
    }
    
    static LantronixContextItem getCurrentItem() {
        LantronixContext ct=(LantronixContext)context.get();
        if (ct==null) throw new RuntimeException("LantronixContext POPPING UNDEFINED CONTEXT2"); 
        if (ct.isEmpty()) throw new RuntimeException("LantronixContext POPPING UNDEFINED CONTEXT3"); 
        return (LantronixContextItem)ct.st.getFirst();
    }
    
    boolean isEmpty() {
        return st.isEmpty();
    }
    
    public static boolean hasContext() {
        return context.get()!=null;
    }
    
    
}
