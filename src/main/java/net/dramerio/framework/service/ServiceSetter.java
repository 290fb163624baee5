package net.dramerio.framework.service;

	/**
	 * Used to allow service manager to set the key name of the service class.
	 */
	public interface ServiceSetter   
	{
		/**
		 * ServiceManager casts every service to this and sets the configured name before reading
		 * getKeyName.
		 */
		public void setKeyName(String name);
	}
