/*
 * Describes a parameter that can be marshalled to XML. It gives the parameter's value, path and
 * class, along with the rules on setting it: read-only state, null acceptance, a condition
 * parameter, replaceable options and a toggleable fixed flag.
 */
package com.welmevio.framework.spec;

import com.welmevio.util.Constants;

import net.dramerio.util.xmap.XMLMarshallable;

public interface Param extends XMLMarshallable {
  public String getValue();
  
  public String getPath();
  
  public Class getClazz();
  
  public Constants.TRUE_FALSE_MAYBE getReadOnlyParameter();

  public boolean acceptsNull();
  
  public Param getCondition();

  public Object[] getOptions();
  
  public void setOptions(Object[] options);

  public void markAsFixed(boolean value);

  public boolean isFixed();
}
