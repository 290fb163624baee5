package com.welmevio.os.linux;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.NativeInputEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.SwingKeyAdapter;
import com.welmevio.framework.spec.KeyboardHook;

import java.awt.event.InputEvent;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;

/**
 * KEYBOARD_HOOK_LINUX: global hot keys of the X display, handed on to JNativeHook
 * (com.github.kwhat:jnativehook). Key codes are java.awt.event.KeyEvent VK_ codes and modifiers
 * the InputEvent masks of KeyEvent.getModifiers() (SHIFT_MASK, CTRL_MASK, ALT_MASK, META_MASK).
 * The native hook is registered on the first registered hot key.
 */
public class LinuxKeyboardHook extends InitializableBase implements KeyboardHook {

	private static final ClassLog log = ClassLog.getClassLog("[KEYBOARD_HOOK]");

	/**
	 * "modifiers:keyCode" to the application hot key.
	 */
	private final Map<String, Integer> hotKeys = new ConcurrentHashMap<String, Integer>();

	private final List<HotKeyListener> listeners = new CopyOnWriteArrayList<HotKeyListener>();

	private final SwingKeyAdapter adapter = new SwingKeyAdapter() {
		@Override
		public void nativeKeyPressed(NativeKeyEvent e) {
			// The adapter gives the VK_ code; the modifiers are mapped here, as it leaves them out.
			int m = e.getModifiers();
			int modifiers = ((m & NativeInputEvent.SHIFT_MASK) != 0 ? InputEvent.SHIFT_MASK : 0)
					| ((m & NativeInputEvent.CTRL_MASK) != 0 ? InputEvent.CTRL_MASK : 0)
					| ((m & NativeInputEvent.ALT_MASK) != 0 ? InputEvent.ALT_MASK : 0)
					| ((m & NativeInputEvent.META_MASK) != 0 ? InputEvent.META_MASK : 0);
			Integer hotKey = hotKeys.get(modifiers + ":" + getJavaKeyEvent(e).getKeyCode());
			if (hotKey != null) {
				for (HotKeyListener l : listeners) {
					l.onHotkey(hotKey);
				}
			}
		}

		@Override
		public void nativeKeyReleased(NativeKeyEvent e) {
		}

		@Override
		public void nativeKeyTyped(NativeKeyEvent e) {
		}
	};

	public synchronized void registerHotkey(int modifiers, int keyCode, int hotKey) {
		hotKeys.values().remove(hotKey);
		hotKeys.put(modifiers + ":" + keyCode, hotKey);
		if (!GlobalScreen.isNativeHookRegistered()) {
			Logger.getLogger(GlobalScreen.class.getPackage().getName()).setLevel(Level.WARNING);
			try {
				GlobalScreen.registerNativeHook();
			} catch (NativeHookException e) {
				throw new RuntimeException("Unable to register the keyboard hook: " + e.getMessage(), e);
			}
		}
		GlobalScreen.removeNativeKeyListener(adapter);
		GlobalScreen.addNativeKeyListener(adapter);
	}

	public void unregisterHotkey(int hotKey) {
		hotKeys.values().remove(hotKey);
	}

	public void addHotkeyListener(HotKeyListener listener) {
		listeners.add(listener);
	}

	public void removeHotkeyListener(HotKeyListener listener) {
		listeners.remove(listener);
	}

	public synchronized void cleanUp() {
		hotKeys.clear();
		GlobalScreen.removeNativeKeyListener(adapter);
		try {
			if (GlobalScreen.isNativeHookRegistered()) {
				GlobalScreen.unregisterNativeHook();
			}
		} catch (NativeHookException e) {
			log.warn("cleanUp() " + e.getMessage());
		}
	}
}
