/*
 * Composite condition that joins the list-based child handling with the Or contract.
 */
package com.welmevio.framework.impl.aliasescond;

import net.dramerio.framework.condition.Or;

public class OrX extends ListConditionX implements Or
{
}
