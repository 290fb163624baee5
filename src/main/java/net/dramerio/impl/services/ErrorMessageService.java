/*
 * Logs any ErrorMessage passed to processMessage as two warnings, the second holding its string
 * form; null and all other messages are ignored.
 */
package net.dramerio.impl.services;

import net.dramerio.framework.message.ErrorMessage;
import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageService;
import net.dramerio.util.log.Log;

public class ErrorMessageService extends AbstractService implements MessageService {

	public void onInit() {
		super.onInit();
	}

	public void processMessage(Message message) {
		if(message!=null && message instanceof ErrorMessage){
			Log.warn("ErrorMessageService. Recieved error message.");
			Log.warn("ErrorMessageService. Content: "+message);
		}
	}

}
