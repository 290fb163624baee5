package net.dramerio.framework.condition;

/**
 * This condition for a single key. It fulfills all data objects, that
 * have a value for a given key.
 */
public interface KeyCondition extends Condition
{

  /**
   * Returns the key of this key condition.
   * 
   * @return the key of this key condition.
   */
  String getKey ();

  /**
   * Returns the value of this key condition.
   * 
   * @return the value of this key condition.
   */
  String getValue ();

}
