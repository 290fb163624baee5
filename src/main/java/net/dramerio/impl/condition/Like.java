/*
 * Key/value condition told apart from EqualsImpl only by its serialized class alias.
 */
package net.dramerio.impl.condition;

public class Like extends KeyConditionImpl {

	 public Like(String key, String value) {
		 super(key,value);
	 }
	
}
