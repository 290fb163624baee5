package net.dramerio.framework.service;

/**
 * A service's configuration cannot be used.
 */
public class ServiceConfigurationError extends RuntimeException
{
	public ServiceConfigurationError(String message, Throwable cause)
	{
		super(message, cause);
	}
}
