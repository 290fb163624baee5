package net.dramerio.framework.condition;

/**
 * Ordering of results by a key.
 */
public interface Order extends Condition
{
  /**
   * Possible order settings (<ic>ascending</ic> or<ic>descending</ic>)
   */
  public enum Ordering
  {
    /**
     * ascending order
     */
    ASC,
    /**
     * descending order
     */
    DESC;
  }

  /**
   * Usually we would order by a certain key.
   * 
   * @return the key to order by.
   */
  String getKey ();

  /**
   * Returns the order (ascending or descending) associated with the key for
   * this condition.
   * 
   * @return the order (ascending or descending) associated with the key for
   *         this condition.
   */
  Ordering getOrder ();

}
