/*
 * Runs the subclass's run body, prints any exception it throws, and cleans up the hook in a
 * finally block.
 */
package com.welmevio.framework.spec;

public abstract class KeyboardHookExecutor {
	private KeyboardHook kh;

	public KeyboardHookExecutor(KeyboardHook kh) {
		this.kh = kh;
	}

	public void start() {
		try {
			this.run();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			kh.cleanUp();
		}
	}
	
	public abstract void run() throws Exception;
}
