package net.dramerio.framework.condition;

/**
 * Logical combination of one or more conditions. This condition fullfills, if
 * one if its children are fullfilled.
 */
public interface Or extends ListCondition
{

}
