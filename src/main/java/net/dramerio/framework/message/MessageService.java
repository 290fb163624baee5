/*
 * Service that takes a message for processing and returns nothing to the caller; the constant
 * names the default processor service.
 */
package net.dramerio.framework.message;

import net.dramerio.framework.service.Service;

public interface MessageService extends Service {
	
    public static final String DEFAULT_MESSAGE_PROCESSOR_NAME = "MessageProcessorService";    

    public void processMessage(Message message);

}
