package net.dramerio.framework.condition;

/**
 * Interface to set a condition object.
 */
public interface ConditionSetter
{
  /**
   * Replaces the condition held by the implementing object.
   */
  void setCondition (Condition condition);

}
