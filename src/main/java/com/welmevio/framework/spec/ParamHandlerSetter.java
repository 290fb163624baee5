package com.welmevio.framework.spec;

/**
 * Allows parameter setting. Usually, the implementors will see <code>Parameters</code> marked as fixed.
 */
public interface ParamHandlerSetter {
	/**
	 * Sets a parameter value into the instance. This method, even when the parameter is fixed, should be able to save it in the instance. This
	 * is specially useful for cached data. Remember that it is very common to assume that this value will not change during the whole execution
	 * but that is not a validated assumption.
	 * 
	 * @param param
	 * 			The parameter to be set.
	 * @param value
	 * 			The value to be set.
	 */
	public void setParameterPrivileged(Param param, Object value) throws ParamException;
	
	/**
	 * States explicitly whether a fixed parameter may be overwritten. The two-argument form is
	 * documented as saving even fixed ones.
	 */
	public void setParameterPrivileged(Param param, Object value, boolean overrideFixed) throws ParamException;
}
