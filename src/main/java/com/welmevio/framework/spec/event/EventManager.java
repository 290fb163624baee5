/*
 * Holds the global event management and queues recurring timer events from a cron callback that
 * runs every minute. onInit reads the management from configuration and registers the callback, so
 * it must run before any tick. Timer events live in static fields shared by all instances, while
 * each instance keeps its own minute counter.
 */
package com.welmevio.framework.spec.event;

import com.welmevio.util.EventUtil;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.cron.CronCallback;
import net.dramerio.util.cron.CronHandler;
import net.dramerio.util.cron.CronManager;

public class EventManager extends InitializableBase implements CronCallback {

	private static EventManager _global = (EventManager) ClassFactoryManager
			.getGlobal().getInstance("EVENT_MANAGER");

	private EventManagement em;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();

		em = (EventManagement) ch.getObject("eventManagement");
		// In cron notation, five asterisks match every minute, so callback runs once per minute.
		CronManager.getGlobal().addSpecification("* * * * *", this);

	}

	static public EventManager getGlobal() {
		return _global;
	}

	public EventManagement getEventManagement() {
		return em;
	}

	private static EventBase ONE_MINUTE, FIVE_MINUTES, TEN_MINUTES,
			THIRTY_MINUTES, SIXTY_MINUTES;
	/**
	 * Counts minute ticks from 1 to 60; a byte is enough because the counter is reset at 60.
	 */
	private byte counter = 0;

	@Override
	public boolean callback(CronHandler handler) {
		/**
		 * Timer events are created once and reused on every tick.
		 */
		if (ONE_MINUTE == null)
			ONE_MINUTE = em.createEvent(SystemEvent.class,
					SystemEvent.SystemEventType.SYSTEM_1MINUTE_TIMER);

		getEventManagement().queueEvent(ONE_MINUTE, EventUtil.RUNTIME_ASYNCH_MAX_1);

	
		// The counter is incremented here, before all the later checks, so each tick is tested
		// only once. For example, at counter 30 the 1, 5, 10 and 30 minute events are queued; at
		// 60 all five are queued and the counter returns to 0.
		if (++counter % 5 == 0) {
			if (FIVE_MINUTES == null)
				FIVE_MINUTES = em.createEvent(SystemEvent.class,
						SystemEvent.SystemEventType.SYSTEM_5MINUTE_TIMER);
			
			getEventManagement().queueEvent(FIVE_MINUTES, EventUtil.RUNTIME_ASYNCH_MAX_1);
		}
		
		if (counter % 10 == 0) {
			if (TEN_MINUTES == null)
				TEN_MINUTES = em.createEvent(SystemEvent.class,
						SystemEvent.SystemEventType.SYSTEM_10MINUTE_TIMER);

			getEventManagement().queueEvent(TEN_MINUTES, EventUtil.RUNTIME_ASYNCH_MAX_1);
		}
		if (counter % 30 == 0) {
			if (THIRTY_MINUTES == null)
				THIRTY_MINUTES = em.createEvent(SystemEvent.class,
						SystemEvent.SystemEventType.SYSTEM_30MINUTE_TIMER);
			
			getEventManagement().queueEvent(THIRTY_MINUTES, EventUtil.RUNTIME_ASYNCH_MAX_1);
		}
		if (counter == 60) {
			if (SIXTY_MINUTES == null)
				SIXTY_MINUTES = em.createEvent(SystemEvent.class,
						SystemEvent.SystemEventType.SYSTEM_60MINUTE_TIMER);

			getEventManagement().queueEvent(SIXTY_MINUTES, EventUtil.RUNTIME_ASYNCH_MAX_1);
			counter=0;
		}
		

		return true;
	}
}
