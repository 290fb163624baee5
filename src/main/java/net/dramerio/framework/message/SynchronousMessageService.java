/*
 * Service that processes a request message and returns a reply message.
 */
package net.dramerio.framework.message;

import net.dramerio.framework.service.Service;

public interface SynchronousMessageService extends Service {

    public Message processMessageSynchronous(Message requestMessage);

}
