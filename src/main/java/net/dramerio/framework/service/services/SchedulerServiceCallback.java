package net.dramerio.framework.service.services;

/**
 * Task run by SchedulerService; a non-reentrant callback returns false when a run is skipped.
 */
public interface SchedulerServiceCallback {
	
	//{{{ Getters and Setters
	public String getName();
	//}}}
	
	//{{{ Interface methods declaration
	public boolean callback();
	//}}}

}
