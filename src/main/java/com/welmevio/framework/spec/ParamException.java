/*
 * Parameter failure that carries an integer error code from the constants below and an allowed
 * value that can be set after construction. Every constructor without a code passes NOT_DEFINED,
 * so getErrorCode returns 0 unless a code was given.
 */
package com.welmevio.framework.spec;

public class ParamException extends Exception {
  private static final long serialVersionUID = 1L;
  
  public static final int NOT_DEFINED = 0;
  public static final int VALUE_OUT_OF_BOUNDS = 1;
  public static final int VALUE_NOT_ALLOWED = 2;
  public static final int PARAM_CLASS_MISMATCH = 3;
  public static final int NULL_VALUE_NOT_VALID = 4;

  protected int code;
  
  protected Object value;
  
  public ParamException(String msg) {
    this(msg, NOT_DEFINED);
  }
  
  public ParamException(String msg, int code) {
    super(msg);
    this.code = code;
  }
  
  public ParamException(String msg, Throwable cause) {
    this(msg, cause, NOT_DEFINED);
  }
  
  public ParamException(String msg, Throwable cause, int code) {
    super(msg, cause);
    this.code = code;
  }
  
  public ParamException(Throwable cause) {
    this(cause, NOT_DEFINED);
  }
  
  public ParamException(Throwable cause, int code) {
    super(cause);
    this.code = code;
  }
  
  public int getErrorCode() {
    return code;
  }
  
  /**
   * No constructor sets this value, so getAllowedParamValue returns null until this method is
   * called.
   */
  public void setAllowedParamValue(Object value) {
    this.value = value;
  }
  
  public Object getAllowedParamValue() {
    return value;
  }
}
