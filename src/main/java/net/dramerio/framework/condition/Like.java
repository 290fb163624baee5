package net.dramerio.framework.condition;

/**
 * This is a keyed condition. It fulfills, if the value of the
 * data object matching to this.key is part of this.value.
 */
public interface Like extends KeyCondition
{

}
