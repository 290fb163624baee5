package net.dramerio.framework.condition;

/**
 * Logical combination of one or more conditions. This condition fulfills
 * only, if all its children are fullfilled.
 */
public interface And extends ListCondition
{

}
