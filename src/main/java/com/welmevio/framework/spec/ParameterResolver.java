package com.welmevio.framework.spec;

import java.util.Iterator;

public interface ParameterResolver {
  /**
   * Equal to ObjectResolver.PATH_SEPARATOR, but declared separately, so changing one leaves the
   * other unchanged.
   */
  public static final String PATH_SEPARATOR = "/";
  
  public String getName();
  
  /**
   * Resolves the parameter handler for the parameter key.
   * @param key The key represented by this parameter.
   * @return The <code>ParameterHandler</code> that manages this parameter.
   */
  public ParameterHandler resolveByKey(String key);
  
  public Iterator<Parameter> getKeys();
  
  public Iterator<Parameter> getKeys(String path);
}
