/*
 * A checked exception that adds no state of its own. Each of its three constructors passes an
 * optional message and cause straight to Exception.
 */
package net.dramerio.util;

public class VersionMismatchException extends Exception
{
    private static final long serialVersionUID = 1L;

    public VersionMismatchException()
    {
        super();
    }

    public VersionMismatchException(String msg)
    {
        super(msg);
    }
    
    public VersionMismatchException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

}
