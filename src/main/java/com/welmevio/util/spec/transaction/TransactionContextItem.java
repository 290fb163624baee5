/*
 * Holds the state of one transaction context: a lazily created attribute map and a list of
 * registered TransactionTask objects.
 */
package com.welmevio.util.spec.transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TransactionContextItem implements Cloneable {
    private Map attributes;
    private List<TransactionTask> tasks = new ArrayList<TransactionTask>();
    
    void onPop() {
    }

    @Override
    public Object clone() {
        try {
            // Object.clone is shallow, so a clone shares the same attributes map and tasks list
            // with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error("This should never happen!");
        }
    }
    
    synchronized Object getAttribute(String attname) {
        if (attributes == null) return null;
        return attributes.get(attname);
    }
    
    synchronized void setAttribute(String attname, Object value) {
        // The map is created only on the first set; getAttribute and resetAttribute treat a
        // missing map as empty.
        if (attributes == null) attributes = new HashMap();
        attributes.put(attname, value);
    }
    
    synchronized void resetAttribute(String attname) {
        if (attributes == null) return;
        attributes.remove(attname);
    }
    
    synchronized void addTask (TransactionTask task){
    	tasks.add(task);
    }

	synchronized List<TransactionTask> getTasks() {
		// Returns the live list rather than a copy, so a caller's changes alter this item's tasks.
		return tasks;
	}

	synchronized void clearTasks() {
		tasks.clear();
	}

	public void addTasks(List<TransactionTask> tasks) {
		this.tasks.addAll(tasks);
	}

}
