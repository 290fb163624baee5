package net.dramerio.framework.condition;

import java.util.List;

/**
 * Base for And and Or, holding the child conditions they combine.
 */
public interface ListCondition extends Condition
{

  /**
   * Returns a list of {@link Condition} objects.
   * 
   * @return a list of {@link Condition} objects.
   */
  List<Condition> getList ();

  /**
   * Adds the given condition to this list condition.
   * 
   * @param condition
   *          a {@link Condition} object.
   */
  void addCondition (Condition condition);

}
