/*
 * A dependence from one application to another.
 */
package com.welmevio.framework.spec.dependence;

import net.dramerio.util.Application;

public interface VersionDependence extends Dependence<Application, Application> {

}
