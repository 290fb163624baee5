/*
 * Global holder for the actuator management and the action executor, both read from configuration
 * when the instance is initialized.
 */
package com.welmevio.framework.spec.actuator;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

public class ActuatorManager extends InitializableBase {

	/**
	 * Looked up from the global class factory once, when this class is loaded.
	 */
	private static ActuatorManager _global = (ActuatorManager) ClassFactoryManager
			.getGlobal().getInstance("ACTUATOR_MANAGER");

	private ActuatorManagement mgm;
	private ActionExecutor executor;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();

		// Both fields stay null until onInit runs, and a configured object of another type fails
		// the cast here.
		mgm = (ActuatorManagement) ch.getObject("management");
		executor = (ActionExecutor) ch.getObject("actionExecutor");

	}

	static public ActuatorManager getGlobal() {
		return _global;
	}

	public ActuatorManagement getManagement() {
		return mgm;
	}

	public ActionExecutor getActionExecutor() {
		return executor;
	}

}
