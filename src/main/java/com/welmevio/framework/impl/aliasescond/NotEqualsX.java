/*
 * Key/value condition tagged as NotEquals; its behaviour is inherited from KeyConditionX.
 */
package com.welmevio.framework.impl.aliasescond;

import net.dramerio.framework.condition.NotEquals;

public class NotEqualsX extends KeyConditionX implements NotEquals
{
}
