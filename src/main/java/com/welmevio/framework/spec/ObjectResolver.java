package com.welmevio.framework.spec;

/**
 * Resolves an object. Basically this interface allows the object to behave as a pointer to another object accessible in some other mechanism defined by the implementor.
 */
public interface ObjectResolver {
  /**
   * Separator between segments of the paths passed to resolve. ParameterResolver declares the same
   * value separately.
   */
  public static final String PATH_SEPARATOR = "/";

  /**
   * Retrieves an object that can be resolved by this instance. Each implementor
   * may have different implementations. Also, if required, each implementor
   * could provide additional features such as registered objects. 
   *  
   * @param path      The object location.
   * @return          The object data requested.
   */
  public ObjectResolved resolve(String path);
}
