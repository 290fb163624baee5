package com.welmevio.framework.spec;

import java.io.File;

/**
 * Manages change events that can happen in a monitored file or directory.
 */
public interface FileListener {
	/**
	 * One change passed to onFileChange, giving the kind of change and the file it concerns. For a
	 * monitored directory, the file is one inside that directory.
	 */
	public interface FileChangeEvent {
		/**
		 * The type of the event.
		 */
		public enum EventType {
			/**
			 * Event reported when a file has been added.
			 */
			FILE_ADDED,
			
			/**
			 * Event reported when a file has been deleted.
			 */
			FILE_DELETED,
			
			/**
			 * Event reported when a file has been modified.
			 */
			FILE_MODIFIED
		};
		
		/**
		 * Retrieves the type of the event.
		 * 
		 * @return The type of the event.
		 */
		public EventType getEventType();
		
		/**
		 * Retrieves the file that generated the event.
		 * 
		 * @return the file that generated the event.
		 */
		public File getFile();
	}
	
	/**
	 * Notifies a listener about an event. In case of directory monitoring, this is notified only if the event corresponds to
	 * files inside that directory.
	 * 
	 * @param event
	 * 			The additional data for the event.
	 */
	public void onFileChange(FileChangeEvent event);
}
