/*
 * Holds a fixed range for a parameter: the class read from the given Param, optional lower and
 * upper bounds, whether null is accepted, and an array of allowed values. The constructor does no
 * checking between these, and the getters return the stored references exactly as they were passed
 * in.
 */
package com.welmevio.framework.impl.spec;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamRange;

@SuppressWarnings("unchecked")
public class ParamRangeSupport<T> implements ParamRange<T> {
  private Class clazz;
  private Comparable<T> minValue;
  private Comparable<T> maxValue;
  private boolean allowNull;
  private T[] allowedValues;

  public ParamRangeSupport(Param param, Comparable<T> minValue, Comparable<T> maxValue, boolean allowNull, T[] allowedValues) {
    super();
    // Only the Param's class is kept, not the Param itself.
    this.clazz = param.getClazz();
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.allowNull = allowNull;
    this.allowedValues = allowedValues;
  }
  
  @Override
  public Class getClazz() {
    return clazz;
  }
  
  @Override
  public Comparable<T> getMinValue() {
    return minValue;
  }

  @Override
  public Comparable<T> getMaxValue() {
    return maxValue;
  }

  @Override
  public T[] getAllowedValues() {
    return allowedValues;
  }

  @Override
  public boolean acceptsNullValue() {
    return allowNull;
  }
  
  
}
