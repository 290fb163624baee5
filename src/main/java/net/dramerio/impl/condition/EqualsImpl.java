/*
 * Key/value condition told apart from Like only by its serialized class alias.
 */
package net.dramerio.impl.condition;

public class EqualsImpl extends KeyConditionImpl {

	public EqualsImpl(String key, String value) {
		super(key,value);
	}

}
