/*
 * Drives the tasks registered with TransactionContextUtil. Commit executes them in list order and
 * stops at the first failure, wrapping it as COMMIT_ERROR. Rollback calls rollback on every task,
 * collects each failure, resets the task list, and only then throws ROLLBACK_ERROR with all
 * failures. Both methods require an existing context. Commit leaves the task list in place, so a
 * rollback that follows can visit every task.
 */
package com.welmevio.util.transaction;

import com.welmevio.util.spec.transaction.SimpleTransaction;
import com.welmevio.util.spec.transaction.TransactionContextUtil;
import com.welmevio.util.spec.transaction.TransactionException;
import com.welmevio.util.spec.transaction.TransactionTask;

import java.util.ArrayList;
import java.util.List;

import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * A simple {@link SimpleTransaction} support implementation that commits/rolls back
 * the {@link TransactionTask}s provided by {@link TransactionContextUtil}.
 *
 */
public class SimpleTransactionSupport implements SimpleTransaction {

    private static final ClassLog log = ClassLogFactory.getLog("[TRANSACTION]");
    
    @Override
    public void commit() throws TransactionException {
        if(!TransactionContextUtil.hasContext()) {
            throw new TransactionException("NO_CONTEXT_FOUND");
        }
        List<TransactionTask> tasks = TransactionContextUtil.getTasks();
        
        // Tasks after a failing one are not executed. A following rollback still reaches them, so
        // each task's rollback must cope with never having run.
        for(TransactionTask task : tasks) {
            try {
                if(log.isDebugEnabled()) {
                    log.debug("commit() executing task: "+task);
                }
                task.execute();
            } catch(Exception e) {
                log.error("commit() error executing task["+task.getName()+"]: "+task,e);
                throw new TransactionException("COMMIT_ERROR",e);
            }            
        }
    
    }

    @Override
    public void rollback() throws TransactionException {
        if(!TransactionContextUtil.hasContext()) {
            throw new TransactionException("NO_CONTEXT_FOUND");
        }
        boolean error = false;
        List<Throwable> errors = new ArrayList<>();
        List<TransactionTask> tasks = TransactionContextUtil.getTasks();
        // Runs in the same order as commit, not reversed, and one failure does not stop the
        // remaining tasks.
        for(TransactionTask task : tasks) {
            try {
                task.rollback();
            } catch(Exception e) {
                log.error("rollback() error rolling back task["+task.getName()+"]: "+task,e);
                errors.add(e);
                error = true;
            }
        }
        // Cleared before any exception is thrown, so the list is empty even when rollback errors
        // occur.
        TransactionContextUtil.resetTasks(); //reset anyway!
        if(error) {
            throw new TransactionException("ROLLBACK_ERROR",errors);
        }
    }

}
