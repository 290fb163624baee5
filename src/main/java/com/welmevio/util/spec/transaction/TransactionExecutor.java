/*
 * Runs work inside a fresh transaction context: start pushes a new item on the thread's stack,
 * calls the subclass's run, and pops the item in finally, even when run throws.
 */
package com.welmevio.util.spec.transaction;

public abstract class TransactionExecutor {
    public Object start() {
        return start(null);
    }

    public Object start(Object param) {
        try {
            TransactionContext.pushContextItem(new TransactionContextItem());
            return run(param);
        } catch (RuntimeException rex) {
            rex.printStackTrace();
            throw rex;
        } finally {
            TransactionContext.popContextItem();
        }
    }

    protected abstract Object run(Object param);
}
