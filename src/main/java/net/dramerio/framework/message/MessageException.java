package net.dramerio.framework.message;

/**
 * A message could not be made, read or handled.
 */
public class MessageException extends Exception
{
	public MessageException(String message)
	{
		super(message);
	}
}
