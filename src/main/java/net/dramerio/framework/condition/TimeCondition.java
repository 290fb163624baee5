package net.dramerio.framework.condition;

import java.util.Collection;

/**
 * A condition carrying a time window and the keys it applies to.
 */
public interface TimeCondition extends Condition
{

  /**
   * Time basis for creation of order.
   * 
   * @return the time basis for creation of order.
   */
  Collection<String> getKeys ();

  /**
   * @return the time window
   */
  int getTimeWindow ();

}
