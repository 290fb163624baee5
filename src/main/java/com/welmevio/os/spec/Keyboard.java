package com.welmevio.os.spec;

import java.util.List;

/**
 * Optional interface for the terminal manager. If present, keyboard-related
 * operations are enabled.
 * 
 */
public interface Keyboard {

	/**
	 * Sends a keyboard key from the terminal.
	 * 
	 * @param key
	 *            int The key
	 */
	public void keyPress(int key);

	/**
	 * Sends a keyboard key from the terminal.
	 * 
	 * @param key
	 *            int The key
	 */
	public void keyRelease(int key);

	/**
	 * Gets the list of all keyboard modifiers that are defined by the software.
	 * <b>These values do not correspond to the ones in the hardware</b>, but
	 * this is the most complete list of modifiers.
	 * 
	 * @return List A list of modifiers
	 */
	public List<Key.Modifier> getModifiers();

}
