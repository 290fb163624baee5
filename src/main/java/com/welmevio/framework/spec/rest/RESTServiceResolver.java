/*
 * Looks up services by context path, either as a RESTService or as a raw ObjectResolved, and
 * publishes a service under a path.
 */
package com.welmevio.framework.spec.rest;

import com.welmevio.framework.spec.ObjectResolved;

public interface RESTServiceResolver {
	
	public RESTService resolve(String cp);
	
	public ObjectResolved resolveRaw(String cp);
	
	public RESTService publish(RESTService service,String cp);

}
