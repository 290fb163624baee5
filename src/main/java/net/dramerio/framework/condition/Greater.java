package net.dramerio.framework.condition;

/**
 * This condition fulfills all data objects, which have a value for a
 * given key that is bigger than this.value. This condition is only
 * useful with numeric values. Use {@link Like} for strings.
 * 
 */
public interface Greater extends KeyCondition
{

}
