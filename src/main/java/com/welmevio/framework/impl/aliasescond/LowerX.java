/*
 * Key/value condition tagged as Lower; its behaviour is inherited from KeyConditionX.
 */
package com.welmevio.framework.impl.aliasescond;

import net.dramerio.framework.condition.Lower;

public class LowerX extends KeyConditionX implements Lower
{

}
