/*
 * Chooses the KeyboardHook implementation. onInit takes the configured "implementor" object, and
 * when none is configured it picks a Linux or Windows hook from the global class factory based on
 * os.name. Any other system fails. The shared instance also comes from that factory, and
 * getKeyboardHook returns null until onInit has set the implementor.
 */
package com.welmevio.framework.spec;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

/**
 * Handles keyboard hot key registration for the application.
 */
public class KeyboardHookManager extends InitializableBase {
	private static KeyboardHookManager instance = (KeyboardHookManager)ClassFactoryManager.getGlobal().getInstance("KEYBOARD_HOOK_MANAGER");

  public KeyboardHookManager() {
	  super();
  }

  private KeyboardHook implementor;
  
  @Override
  public void onInit() {
	  super.onInit();
	  ConfigurationHelper ch = getConfigurationHelper();
	  implementor = (KeyboardHook)ch.getObject("implementor");
	  if (implementor == null) {
		  // Upper-casing makes the match ignore case, so "Linux" becomes "LINUX" and matches.
		  String os = System.getProperty("os.name").toUpperCase();
		  if (os.indexOf("LINUX") != -1)
			  implementor = (KeyboardHook)ClassFactoryManager.getGlobal().getInstance("KEYBOARD_HOOK_LINUX");
		  else if (os.indexOf("WINDOWS") != -1)
			  implementor = (KeyboardHook)ClassFactoryManager.getGlobal().getInstance("KEYBOARD_HOOK_WINDOWS");
		  else
			  throw new RuntimeException("UNSUPPORTED_OS");
	  }
  }
  
  public static KeyboardHookManager getInstance() {
    return instance;
  }
	
	public KeyboardHook getKeyboardHook() {
		return implementor;
	}
}
