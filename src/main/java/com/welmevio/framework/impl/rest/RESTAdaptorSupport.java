/*
 * Base for REST adaptors: onInit reads an optional slave adaptor and a debug flag from
 * configuration for subclasses to use, with the flag falling back to false.
 */
package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.rest.RESTAdaptor;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;

/**
 * Base adaptor holding an optional slave adaptor and a debug flag.
 */
public abstract class RESTAdaptorSupport extends InitializableBase implements RESTAdaptor {

	private static final ClassLog log = ClassLog.getClassLog("RESTAdaptorSupport");

	protected RESTAdaptor slave = null;
	
	protected boolean debug;
	
	public RESTAdaptorSupport() {
		super();
	}
	
    @Override
    public void onInit() {
    	super.onInit();
    	ConfigurationHelper ch = getConfigurationHelper();
    	slave = (RESTAdaptor) ch.getObject("slave");
    	debug = ch.getBooleanX("debug", "com.welmevio.rest.Debug", false);
    }

}
