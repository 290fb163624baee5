/*
 * Key/value condition tagged as Like; its behaviour is inherited from KeyConditionX.
 */
package com.welmevio.framework.impl.aliasescond;

import net.dramerio.framework.condition.Like;

public class LikeX extends KeyConditionX implements Like
{

}
