package com.welmevio.framework.spec;

/**
 * Handles parameters for any given instance.
 */
public interface ParamHandler {
  /**
   * These are message strings, not error codes. The javadocs below name them as messages of thrown
   * ParamExceptions, while getErrorCode carries the separate int codes.
   */
  public static final String PARAM_NOT_SUPPORTED = "PARAM_NOT_SUPPORTED";
  public static final String INVALID_PARAM_TYPE = "INVALID_PARAM_TYPE";
  public static final String PARAM_VALUE_NOT_SUPPORTED = "PARAM_VALUE_NOT_SUPPORTED";
  
  
  /**
   * Retrieves the value registered for the parameter.
   * 
   * @param param
   *          The parameter to be located.
   * @return The parameter registered value in the system.
   * @throws ParamException
   *           If the parameter is not defined for the owner of this parameter
   *           handler, this exception is thrown. The message will have a value
   *           of ParamHandler.PARAM_NOT_SUPPORTED.
   */
  public Object getParameter(Param param) throws ParamException;
  
  /**
   * Primitive reads alongside getParameter, declaring the same ParamException.
   */
  public int getIntParameter(Param param) throws ParamException;
  
  public long getLongParameter(Param param) throws ParamException;
  
  /**
   * Sets the value of the given parameter according to the provided value. If
   * the value cannot be parsed to the required type for the parameter, then an
   * exception is thrown. In case the parameter is not supported by the
   * parameterizable, then another exception is thrown. If the parameter is read
   * only, a particular exception is thrown.
   * 
   * @param param
   *          The parameter to be set.
   * @param value
   *          The value to be set to the parameter. The real type corresponding
   *          to the parameter should be provided in this object.
   * @throws ParamException
   *           If the parameter is of an unsupported type, this exception is
   *           thrown. The message will have a value of
   *           ParamHandler.INVALID_PARAM_TYPE.
   * @throws ParamException
   *           If the parameter is read only
   */
  public void setParameter(Param param, Object value) throws ParamException;
  
  /**
   * Primitive overloads of setParameter, letting an int or long be passed without boxing. They
   * declare the same ParamException as the Object version.
   */
  public void setParameter(Param param, int value) throws ParamException;
  
  public void setParameter(Param param, long value) throws ParamException;

  /**
   * Sets the parameter if its not previously set or if the current value is
   * different than the value to be set.
   * 
   * @param param
   *          The parameter instance to be set.
   * @param value
   *          The parameter value to be set.
   * @throws ParamException
   *           If the parameter is read only.
   */
  public void setParameterIfNotExists(Param param, Object value) throws ParamException;
  
  /**
   * Primitive overloads of setParameterIfNotExists, which per its javadoc leaves an equal current
   * value in place.
   */
  public void setParameterIfNotExists(Param param, int value) throws ParamException;
  
  public void setParameterIfNotExists(Param param, long value) throws ParamException;
  
  /**
   * Retrieves all allowed options for this parameter.
   * 
   * @param param
   *          The parameter instance for which the options are required.
   * @return The parameter options. If there are not options, then it will return
   *         <code>null</code>. This object might be castable to parameter found when
   *         calling to getParameter method.
   */
  public Object[] getParameterOptions(Param param);
}
