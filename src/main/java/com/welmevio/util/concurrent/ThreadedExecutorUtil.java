package com.welmevio.util.concurrent;

public class ThreadedExecutorUtil {

	/**
	 * All callers share this one executor, so its two threads serve the whole process.
	 */
	private final static ThreadedExecutor executor = new ThreadedExecutor() ;

	/**
	 * @param instance
	 * @param methodName
	 * @param parameters
	 * @param timeout
	 * @return
	 */
	public static ThreadedExecutor.ExecutionResult execute(Object instance, String methodName, Object[] parameters
			, long timeout) {
		return executor.execute(instance, methodName, parameters, timeout) ;
	}

}
