package net.dramerio.framework.service.services;

import net.dramerio.framework.message.MessageService;

/**
 * Message service that can report whether its connection timed out.
 */
public interface HeartbeatService extends MessageService  
{
	/**
	 * Verifies if the connection has timed out.
	 */
	public boolean hasTimedOut();

}
