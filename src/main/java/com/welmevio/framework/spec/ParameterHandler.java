package com.welmevio.framework.spec;

import java.util.Iterator;

/**
 * Handles parameter management. The parameter management can be very simple (No
 * storage of the value, and just gets redirected to the instance that wants to
 * do something with the parameter), or it could be a complex mechanism that
 * ends up being reflected into a file, DB or a config file.
 */
public interface ParameterHandler {
  /**
   * Registers (or overrides) a parameter to this parameter handler and dynamically to the application.
   * 
   * @param key The parameter key. This key must be unique within the application handlers.
   * @param value The parameter value.
   */
  public boolean applyParameter(String key, Object value);
  
  /**
   * The parameters this handler manages.
   * 
   * @return an iterator with all parameters managed by this parameter handler.
   */
  public Iterator<Parameter> getKeys();
}
