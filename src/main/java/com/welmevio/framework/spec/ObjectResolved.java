/*
 * Result of resolving a path: the object found, plus its original and relative context strings.
 */
package com.welmevio.framework.spec;

public interface ObjectResolved {
  public String getOriginalContext();
  public String getRelativeContext();
  public Object getObject();
}
