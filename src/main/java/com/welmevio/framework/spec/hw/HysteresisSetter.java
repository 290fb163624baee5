package com.welmevio.framework.spec.hw;

/**
 * This interface provides a way to set the ID of Hysteresis.<br>
 * Every object holding a Hysteresis is able to identify each hysteresis by its
 * ID and also it allow it to set its own ID by using this interface, therefore
 * all the classes using by the HysteresisManager must implement this interface.
 */
public interface HysteresisSetter {
	/**
	 * Called by HysteresisManager with a generated ID right after lookup.
	 */
	public void setId(String id);
}
