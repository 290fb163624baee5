/*
 * Service contract for sending a message to a named destination with a chosen persistence mode,
 * priority and time to live.
 */
package net.dramerio.framework.service.services;

import net.dramerio.framework.message.Message;
import net.dramerio.framework.service.Service;

public interface MessagingService extends Service {

	//{{{ enum DeliveryPriority
	public enum DeliveryPriority {
		NONE, LOW, NORMAL, HIGH, MAXIMUM
	}
	//}}}
	
	//{{{ enum DeliveryMode
	public enum DeliveryMode {
		NON_PERSISTENT, PERSISTENT
	}
	//}}}
	
	//{{{ Interface methods
	void sendMessage(Message message, String destination, DeliveryMode mode, DeliveryPriority priority, long timeToLive);
	//}}}
	
	
}
