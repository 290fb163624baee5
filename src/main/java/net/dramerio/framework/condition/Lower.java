package net.dramerio.framework.condition;

/**
 * This condition fulfills all data objects, which have a value for a
 * given key that is less than this.value. This condition is only
 * useful with numeric values. Use {@link Like} for strings.
 */
public interface Lower extends KeyCondition
{

}
