package com.welmevio.framework.spec;

import java.util.List;

/**
 * Instance of a parameter managed by a module. Each request to a module may have different parameters. This allows for each module handler to make modifications in behavior per default or under particular circumstances.
 */
public interface Parameter {
  /**
   * The key given to ParameterHandler.applyParameter, which is documented as unique across
   * handlers.
   */
  public String getKey();
  
  public Object getCurrentValue();
  
  public List<String> getOptions();
  
  public Class getRequiredType();
  
  public String getDescription();
}
