/*
 * Read-only view of a parameter's accepted values: its class, optional bounds, allowed values and
 * whether null is accepted.
 */
package com.welmevio.framework.spec;

public interface ParamRange<T> {
  public Class getClazz();
  
  public Comparable<T> getMinValue();
  
  public Comparable<T> getMaxValue();
  
  public T[] getAllowedValues();
  
  public boolean acceptsNullValue();
}
