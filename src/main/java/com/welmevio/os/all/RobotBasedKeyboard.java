/*
 * Presses and releases keys by passing KeyEvent codes straight to one AWT Robot, and offers the
 * five modifier keys the constructor builds: shift, control, alt, alt graph and meta.
 */
package com.welmevio.os.all;

import com.welmevio.os.spec.DefaultKeyboardModifier;
import com.welmevio.os.spec.Key;
import com.welmevio.os.spec.Keyboard;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Keyboard that sends keys through java.awt.Robot; key values are java.awt.event.KeyEvent
 * codes. The default keyboard of OSManager.
 */
public class RobotBasedKeyboard implements Keyboard {

	private Robot robot;

	private List<Key.Modifier> modifiers = new ArrayList<Key.Modifier>();

	/**
	 * new Robot() throws AWTException when the platform does not allow low-level input control, so
	 * construction fails rather than yielding a keyboard that cannot send keys.
	 */
	public RobotBasedKeyboard() throws AWTException {
		robot = new Robot();
		modifiers.add(new DefaultKeyboardModifier("shift", "SHIFT",
				KeyEvent.VK_SHIFT));
		modifiers.add(new DefaultKeyboardModifier("control", "CONTROL",
				KeyEvent.VK_CONTROL));
		modifiers.add(new DefaultKeyboardModifier("alt", "ALT",
				KeyEvent.VK_ALT));
		modifiers.add(new DefaultKeyboardModifier("altgraph", "ALT_GRAPH",
				KeyEvent.VK_ALT_GRAPH));
		modifiers.add(new DefaultKeyboardModifier("meta", "META",
				KeyEvent.VK_META));
	}

	public void keyPress(int key) {
		robot.keyPress(key);
	}

	public void keyRelease(int key) {
		robot.keyRelease(key);
	}

	public List<Key.Modifier> getModifiers() {
		return modifiers;
	}

}
