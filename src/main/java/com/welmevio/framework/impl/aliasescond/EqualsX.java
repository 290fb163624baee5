/*
 * Key/value condition tagged as Equals; all of its state and serialization comes from
 * KeyConditionX.
 */
package com.welmevio.framework.impl.aliasescond;

import net.dramerio.framework.condition.Equals;

public class EqualsX extends KeyConditionX implements Equals
{
}
