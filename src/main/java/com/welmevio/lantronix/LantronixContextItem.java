/*
 * Holds named attributes for one context level in a map created on first set, so getAttribute
 * returns null both for an absent name and before any set. Every access synchronizes on the item.
 */
package com.welmevio.lantronix;

import java.util.HashMap;
import java.util.Map;

/**
 * Context item holding attributes
 */

class LantronixContextItem implements Cloneable
{
    private Map attributes;

    void onPop()
    {
    }

    public Object clone()
    {
        try {
            // Object.clone copies fields shallowly, so a clone shares this item's attribute map
            // once one exists.
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new Error("This should never happen!");
        }
    }

    synchronized Object getAttribute(String attname)
    {
        if(attributes==null)return null;
        return attributes.get(attname);
    }
  
	/** 
	 * Insert an Attribute into this context item
	 */
	synchronized void setAttribute(String attname,Object value)
    {
	    if(attributes==null) attributes = new HashMap();
		attributes.put(attname, value);
    }
  
	/** 
	 * Remove an Attribute from this context item
	 */
	synchronized void resetAttribute(String attname)
    {
	    if(attributes==null) return;
		attributes.remove(attname);
    }
    
   
}
