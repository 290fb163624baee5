/*
 * Gives access to a connector for each protocol and to the service resolver.
 */
package com.welmevio.framework.spec.rest;

public interface RESTManagement {
	
	public RESTConnector 		getConnector(RESTProtocol restProtocol);

	public RESTServiceResolver 	getServiceLocator();

}
