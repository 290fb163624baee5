/*
 * Creates a Parameter from its key, required type, description and current value.
 */
package com.welmevio.framework.spec;

public interface ParameterFactory {
  public Parameter newInstance(String key, Class requiredType, String desc, Object currentValue);
}
