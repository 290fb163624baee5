/*
 * Configuration layer that answers lookups from its own properties and an optional parent
 * configuration, with parentPreference choosing which is consulted first. The parent comes from
 * the "slave" setting in onInit or from setConfigurationParent, whichever is called last.
 */
package net.dramerio.util;

import java.util.Map;

public class AliasConfigurationData extends InitializableBase implements
		NotifyReload, ConfigurationChild, ConfigurationSetter {

	private Configuration parent;
	private boolean parentPreference;

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		this.parent = (Configuration) ch.getObject("slave");
		this.parentPreference = ch.getBoolean("parentPreference", false);
	}

	/**
	 * @see net.dramerio.util.Initializable#setProperties(java.util.Map)
	 */
	public synchronized void setProperties(Map props) {
		this.properties = props;
	}

	/**
	 * @see net.dramerio.util.ConfigurationChild#setConfigurationParent(net.dramerio.util.Configuration)
	 */
	public void setConfigurationParent(Configuration parent) {
		this.parent = parent;
	}

	/**
	 * @see net.dramerio.util.ConfigurationChild#getConfigurationParent()
	 */
	public Configuration getConfigurationParent() {
		return this.parent;
	}

	/**
	 * Example: with parentPreference false, a key set locally wins and the parent answers only
	 * keys missing locally; with true, the reverse.
	 */
	public synchronized Object getConfigurationValue(String key) {
		Object obj=null;
		if (parentPreference && parent != null) {
			obj = parent.getConfigurationValue(key);
			if (obj == null) {
				obj = super.getConfigurationValue(key);
			}
		}
		else {
			obj = super.getConfigurationValue(key);
			if (obj == null && parent != null) {
				obj = parent.getConfigurationValue(key);
			}
		}
		return obj;
	}

	/**
	 * @see net.dramerio.util.ConfigurationSetter#setConfigurationValue(java.lang.String,
	 *      java.lang.Object)
	 */
	public void setConfigurationValue(String key, Object value) {
		// Writes only to local properties, so with parentPreference true a value held by the
		// parent still hides the one set here.
		properties.put(key, value);
	}
}
