/*
 * Checks end to end that keys typed through the global keyboard reach a hot-key listener on the
 * keyboard hook. A Ctrl+K hot key with id 7 is registered, the keys are typed, and the listener
 * completes a future with the id it receives. The hook is cleaned up whatever the outcome.
 */
package com.welmevio.os.linux;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.framework.spec.KeyboardHook;
import com.welmevio.framework.spec.KeyboardHookManager;
import com.welmevio.os.OSManager;
import com.welmevio.os.all.RobotBasedKeyboard;
import com.welmevio.os.spec.Keyboard;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** J23 under an X display (Xvfb in CI): RobotBasedKeyboard types a hot key the Linux hook catches. */
class LinuxKeyboardHookTest {

	@Test
	void robotKeysReachTheHotKeyListener() throws Exception {
		// The test is skipped, not failed, when no X display is usable.
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless(), "no X display");
		KeyboardHook hook = KeyboardHookManager.getInstance().getKeyboardHook();
		Keyboard kb = OSManager.getGlobal().getKeyboard();
		assertTrue(kb instanceof RobotBasedKeyboard);
		CompletableFuture<Integer> got = new CompletableFuture<>();
		// The first id delivered completes the future; later ones are ignored.
		hook.addHotkeyListener(got::complete);
		try {
			hook.registerHotkey(InputEvent.CTRL_MASK, KeyEvent.VK_K, 7);
			// Gives the hook time to take the hot key before typing starts.
			Thread.sleep(300);
			// J is not registered; if it fired the listener, the future would hold another id and
			// the check would fail.
			kb.keyPress(KeyEvent.VK_J);
			kb.keyRelease(KeyEvent.VK_J);
			kb.keyPress(KeyEvent.VK_CONTROL);
			kb.keyPress(KeyEvent.VK_K);
			kb.keyRelease(KeyEvent.VK_K);
			kb.keyRelease(KeyEvent.VK_CONTROL);
			// Waits at most 5 s for the id.
			assertEquals(7, got.get(5, TimeUnit.SECONDS));
		} finally {
			hook.cleanUp();
		}
	}
}
