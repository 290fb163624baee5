/*
 * Key/value condition tagged as Greater; its behaviour is inherited from KeyConditionX.
 */
package com.welmevio.framework.impl.aliasescond;

import net.dramerio.framework.condition.Greater;

public class GreaterX extends KeyConditionX implements Greater
{
}
