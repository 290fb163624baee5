/*
 * Holds a key's native value together with its modifiers, which are set at construction or added
 * later, and renders both as text.
 */
package com.welmevio.os.spec;

import java.util.ArrayList;
import java.util.List;

public class DefaultKeyboardKey implements Key {

	private int value;

	private List<Modifier> modifiers = new ArrayList<Modifier>();

	public DefaultKeyboardKey(int value, List<Modifier> modifiers) {
		super();
		this.value = value;
		// The given list is stored as is, so addModifier adds to the caller's own list.
		this.modifiers = modifiers;
	}

	public DefaultKeyboardKey(int value) {
		// Starts with an empty list of modifiers, to which addModifier can add.
		this(value, new ArrayList<Modifier>());
	}

	public void addModifier(Modifier mod) {
		modifiers.add(mod);
	}

	public int getValue() {
		return value;
	}

	public List<Key.Modifier> getModifiers() {
		return modifiers;
	}

	public String toString() {
		// Value 65 with modifier codes 1 and 2 renders as "65 [1,2,]", and with no modifiers as
		// just "65".
		StringBuffer sb = new StringBuffer("" + value);
		if (modifiers != null && modifiers.size() > 0) {
			sb.append(" [");
			for (Modifier mod : modifiers) {
				sb.append(mod.getCode() + ",");
			}
			sb.append("]");
		}
		return sb.toString();
	}

}
