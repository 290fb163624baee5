package com.welmevio.util.alias;

import net.dramerio.util.InitializableBase;

/**
 * A named type from the aliases file, built by the class factory. Its "javaclass" setting names
 * the Java class whose instances hold values of the type, for example java.lang.Integer.
 */
public class TypeDefinition extends InitializableBase {

	private String javaClass;

	public TypeDefinition() {
	}

	@Override
	public void onInit() {
		super.onInit();
		javaClass = getConfigurationHelper().getString("javaclass");
	}

	public String getJavaClass() {
		return javaClass;
	}
}
