package com.welmevio.framework.spec;

/**
 * Handles keyboard hot key registration for the application.
 */
public interface KeyboardHook {
	/**
	 * Handler for the events triggered by the registered keystrokes.
	 */
	public interface HotKeyListener {
		/**
		 * Handles the hot key action.
		 * 
		 * @param hotKey
		 * 			The hotkey code that was pressed.
		 */
		public void onHotkey(int hotKey);
	}
	
	
	/**
	 * Register a hotkey in the OS. The registration is done using the hotKey as parameter, the OS can map the keys combination itself.
	 * 
	 * @param modifiers
	 * 			Modifiers for the keyboard code.
	 * @param keyCode
	 * 			The key to be registered.
	 * @param hotKey
	 * 			The application hotkey to be used as a reference.
	 */
	public void registerHotkey(int modifiers, int keyCode, int hotKey);
	
	/**
	 * Unregister a hotkey from the OS. The removal is done using the hotKey as parameter, the OS can map the keys combination itself.
	 * 
	 * @param hotKey
	 * 			The hotkey to be unregistered.
	 */
	public void unregisterHotkey(int hotKey);

	/**
	 * Adds a hotkey listener to the implementor.
	 * 
	 * @param listener
	 * 			The listener to be added.
	 */
	public void addHotkeyListener(HotKeyListener listener);

	/**
	 * Removes a hotkey listener from the implementor.
	 * 
	 * @param listener
	 * 			The listener to be removed.
	 */
	public void removeHotkeyListener(HotKeyListener listener);

	/**
	 * Cleans up all the active resources related to the implementation of the keyboard hook.
	 * After this, you should reinitialize the keyboard hook to start using it again.
	 */
	public void cleanUp();
}
