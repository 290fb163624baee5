/*
 * Composite condition that joins the list-based child handling with the And contract.
 */
package com.welmevio.framework.impl.aliasescond;

import net.dramerio.framework.condition.And;

public class AndX extends ListConditionX implements And
{
}
