/*
 * Unchecked exception for cache failures, with or without a message.
 */
package net.dramerio.util;

public class CacheException extends RuntimeException
{
    public CacheException() {
    }
    
    public CacheException(String msg) {
    	super(msg);
    }
}
