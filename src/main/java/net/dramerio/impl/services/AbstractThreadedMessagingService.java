/*
 * Makes sendMessage asynchronous. Instead of sending in the caller's thread, it hands a one-off
 * task, due after 1 millisecond, to the service registered globally as "Scheduler". That task
 * calls sendMessageWithTransports with the captured message. The callback reports true on success;
 * any exception is printed to standard error and the callback reports false.
 */
package net.dramerio.impl.services;

import com.welmevio.impl.service.AbstractMessagingService;

import java.util.concurrent.TimeUnit;

import net.dramerio.framework.message.Message;
import net.dramerio.framework.service.ServiceManager;
import net.dramerio.framework.service.services.MessagingService;
import net.dramerio.framework.service.services.SchedulerService;
import net.dramerio.framework.service.services.SchedulerServiceCallback;

public abstract class AbstractThreadedMessagingService extends AbstractMessagingService {
	public void sendMessage(final Message message, String destination, MessagingService.DeliveryMode deliveryMode, MessagingService.DeliveryPriority deliveryPriority, long timeToLive) {
		SchedulerService service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
		service.scheduleTask(new SchedulerServiceCallback() {
			public String getName() {
				return "Threaded Service: " + message.getType();
			}

			public boolean callback() {
				try {
					sendMessageWithTransports(message);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		}, 1, TimeUnit.MILLISECONDS);
	}
}
