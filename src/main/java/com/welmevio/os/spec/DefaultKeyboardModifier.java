/*
 * Describes one keyboard modifier by name, script token and native code, supplied either through
 * the constructor or from configuration at initialization.
 */
package com.welmevio.os.spec;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

public class DefaultKeyboardModifier extends InitializableBase
		implements
			Key.Modifier {

	private String name;

	private String token;

	private int code;

	public DefaultKeyboardModifier() {
		super();
	}

	public DefaultKeyboardModifier(String name, String token, int code) {
		super();
		this.name = name;
		this.token = token;
		this.code = code;
	}

	/**
	 * Overwrites any constructor values with the configured name, token and code, and a code that
	 * is not configured becomes 0.
	 */
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		name = ch.getString("name");
		token = ch.getString("token");
		code = ch.getInt("code", 0);		
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getToken() {
		return token;
	}

}
