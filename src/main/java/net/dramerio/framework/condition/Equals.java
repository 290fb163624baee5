package net.dramerio.framework.condition;

/**
 * This condition fulfills all data objects, which have a value for a
 * given key that is equal to this.value.
 */
public interface Equals extends KeyCondition
{

}
