/*
 * Static facade that forwards attribute and task operations to the calling thread's top
 * TransactionContextItem through TransactionContext.getCurrentItem. Any call that reaches
 * getCurrentItem throws RuntimeException when the thread has no pushed item.
 */
package com.welmevio.util.spec.transaction;

import java.util.List;

public class TransactionContextUtil {	

    private TransactionContextUtil() {
    }

    public static Object getAttribute(String attname) {
        return TransactionContext.getCurrentItem().getAttribute(attname);
    }

    public static void setAttribute(String attname, Object value) {
        TransactionContext.getCurrentItem().setAttribute(attname, value);
    }

    public static void resetAttribute(String attname) {
        TransactionContext.getCurrentItem().resetAttribute(attname);
    }

    public static boolean hasContext() {
        return TransactionContext.hasContext();
    }

	public static void resetTasks() {
		 TransactionContext.getCurrentItem().clearTasks();
	}

	public static void addTask(TransactionTask task) {
		TransactionContext.getCurrentItem().addTask(task);		
	}
	
	/**
	 * Returns the list of tasks registered in the current context
	 */
	public static List<TransactionTask> getTasks(){
		return TransactionContext.getCurrentItem().getTasks();		
	}

	public static void addTasks(List<TransactionTask> tasks) {
		// A null list returns before getCurrentItem is reached, so it does not throw even when no
		// context exists.
		if (tasks != null) TransactionContext.getCurrentItem().addTasks(tasks);		
	}

}
