/*
 * Resolves a hysteresis by type name through the global class factory and assigns it a generated
 * ID before returning it. The alias is "HYS_" plus the upper-cased type, so "time" looks up
 * HYS_TIME, and the same alias seeds the ID.
 */
package com.welmevio.framework.spec.hw;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.IDGenerator;
import net.dramerio.util.log.ClassLog;

public class HysteresisManager {
	private static final ClassLog log = ClassLog.getClassLog("[HW]");
	private static HysteresisManager _global = new HysteresisManager();

	public static HysteresisManager getGlobal() {
		return _global;
	}

	public Hysteresis getHysteresis(String type) {
		String aliasname = "HYS_" + type.toUpperCase();
		Object obj = ClassFactoryManager.getGlobal().getInstance(aliasname);
		if (obj == null) {
			log.warn("Hysteresis not found for: " + type
					+ ". Please check alias configuration.");
			return null;
		} else if (!(obj instanceof Hysteresis)) {
			log.warn("Hysteresis type found is invalid for: " + type
					+ ". Please check alias configuration.");
			return null;
		} else if (!(obj instanceof HysteresisSetter)) {
			log.warn("Hysteresis type found is invalid for: " + type
					+ ". Please check alias configuration.");
			return null;
		} else {
			Hysteresis hys = (Hysteresis) obj;
			// the only way to inject an ID in the hysteresis
			String id = IDGenerator.generateNewId(aliasname);
			((HysteresisSetter) hys).setId(id);
			return hys;
		}
	}
}
