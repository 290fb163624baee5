package net.dramerio.serializable;

/**
 * Thrown when data does not have the format that its reader expects.
 */
public class InvalidFormatException extends RuntimeException
{
	public InvalidFormatException(String message)
	{
		super(message);
	}

	public InvalidFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
