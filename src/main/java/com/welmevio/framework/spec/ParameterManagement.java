package com.welmevio.framework.spec;

import java.util.Iterator;

/**
 * Manages parameters in an application/instance that can be persisted in a
 * permanent storage so they don't get lost.
 */
public interface ParameterManagement {
  /**
   * Dumps the current set of parameters to the underlying implemented storage.
   * A valid implementation of the parameter management should override the
   * <code>add</code> methods so the storage is written as soon as new
   * parameters are entered. However, it is responsibility of each storage
   * implementation to handle concurrency strategies. This method should be
   * invoked by each module implementor when the application is registered to
   * the global manager, thus persisting each new existing parameter.
   */
  public void persist();

  /**
   * Loads or reloads all parameters handled by this management into the storage.
   * 
   * @param concise
   *          If <code>true</code>, then only parameters defined in the parsed
   *          file where loaded into the file. In case of <code>false</code>
   *          value, all already handled parameters will remain in the
   *          parameters storage an only new values will be added to the storage
   *          thus, overriding any older value in the storage.
   * @return <code>true</code> if parameters were loaded according to the
   *         resolver definition.
   */
  public boolean load(boolean concise);

  /**
   * Translates the value from a String to its corresponding format in the
   * current locale and stores the value in the storage. If the key already
   * exists, the value should be sustituted. The result of this call is the
   * countpart found in the config file. This allows for multiple storages to
   * assume a similar configuration scheme.
   * 
   * @param key
   *          The parameter name.
   * @param value
   *          The parameter String representation.
   * @return The value stored in the parameters storage.
   */
  public boolean add(String key, String value);

  /**
   * Retrieves the value associated to the provided key.
   * 
   * @param key
   *          The parameter name.
   * @return The parameter value. If not found, then return <code>null</code>.
   */
  public String get(String key);

  /**
   * The parameters this management handles.
   * 
   * @return an iterator with all parameters managed by this parameter handler.
   */
  public Iterator<String> getKeys();
}
