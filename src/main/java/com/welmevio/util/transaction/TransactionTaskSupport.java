/*
 * Base for transaction tasks that stores the name given at construction and returns it from
 * getName; subclasses supply execute and rollback.
 */
package com.welmevio.util.transaction;

import com.welmevio.util.spec.transaction.TransactionTask;

public abstract class TransactionTaskSupport implements TransactionTask {

    private String name;
   
    public TransactionTaskSupport(String name) {
        this.name = name;
    }
    
    @Override
    public String getName() {
        return this.name;
    }
    
}
