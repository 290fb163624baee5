/*
 * Runs a named public method on an object by reflection on a two-thread pool and waits a bounded
 * time for its result. execute wraps the call in an ExecutorCallable, submits it and waits up to
 * the timeout in milliseconds. The callable runs simpleExecute, which resolves the method with
 * getMethod from the runtime classes of the arguments and then invokes it. Outcomes come back as
 * ExecutionResult values holding either the return value or the throwable with the error flag set.
 * A null instance or a method that cannot be resolved yields null instead.
 */
package com.welmevio.util.concurrent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * Invokes a method by reflection on a fixed thread pool, waiting at most a given timeout for its result.
 */
public class ThreadedExecutor {
	private static final ClassLog log = ClassLogFactory.getLog("[EXECUTOR]");
	
	/**
	 * At most two invocations run at once; further submissions wait in the pool's queue.
	 */
	private static final int EXECUTOR_THREADS = 2 ;
	
	private ExecutorService executors = Executors.newFixedThreadPool(EXECUTOR_THREADS);

//------------------ instance interface

	public ExecutionResult execute(Object instance, String methodName, Object[] parameters
			, long timeout) {
		if (instance==null) {
			log.warn("Null instance.") ;
			return null ;
		}
		ExecutorCallable callable = new ExecutorCallable(instance, methodName, parameters
				, timeout) ;
		
		Future<ExecutionResult> f = executors.submit(callable) ;

		ExecutionResult retValue = null ;
		try {
			// The wait starts at submission, so time a task spends queued behind others counts
			// against its timeout.
			retValue = f.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			log.info("InterruptedException executing method name: " + methodName + " in instance: " + instance + " with params: " + Arrays.toString(parameters));
			if (log.isDebugEnabled()) {
				log.error("", e);
			}
			retValue = new ExecutionResult(null, true, e) ;
		} catch (ExecutionException e) {
			log.info("ExecutionException executing method name: " + methodName + " in instance: " + instance + " with params: " + Arrays.toString(parameters));
			if (log.isDebugEnabled()) {
				log.error("", e);
			}
			retValue = new ExecutionResult(null, true, e) ;
		} catch (TimeoutException e) {
			log.info("TimeoutException executing method name: " + methodName + " in instance: " + instance + " with params: " + Arrays.toString(parameters));
			retValue = new ExecutionResult(null, true, e) ;
			// cancel(true) interrupts the worker if the method is still running; the caller gets
			// the timeout result whether or not the method then stops.
			if (f.cancel(true) && log.isDebugEnabled()) {
				log.warn("Task cancelled.") ;
			}
		}

		return retValue ;
	}
	
	
	public void shutdownNow() {
		// Interrupts running tasks and stops the pool; afterwards submit throws
		// RejectedExecutionException, which execute does not catch.
		executors.shutdownNow() ;
	}
	
	
//------------------ protected	

	protected static ExecutionResult simpleExecute(Object instance, String methodName, Object[] parameters) {
		if (instance==null) {
			log.warn("Null instance.") ;
			return null ;
		}
		Class cl = instance.getClass() ;
		
		// When no matching public method exists, m is null and this method returns null, not an
		// error result.
		Method m = getMethod(cl, methodName, parameters) ;
		
		ExecutionResult er = null ;
		if (m != null) {
			try {
				Object retValue = m.invoke(instance, parameters) ;
				er = new ExecutionResult(retValue, false, null) ;
			} catch (IllegalArgumentException e) {
				log.info("SecurityException[" + e.getMessage() + "] executing method name: " + methodName + " in instance: " + instance + " with params: " + Arrays.toString(parameters));
				if (log.isDebugEnabled()) {
					log.error("", e);
				}
				er = new ExecutionResult(null, true, e) ;
			} catch (IllegalAccessException e) {
				log.info("IllegalAccessException[" + e.getMessage() + "] executing method name: " + methodName + " in instance: " + instance + " with params: " + Arrays.toString(parameters));
				if (log.isDebugEnabled()) {
					log.error("", e);
				}
				er = new ExecutionResult(null, true, e) ;
			} catch (InvocationTargetException e) {
				log.info("InvocationTargetException[" + e.getMessage() + "] executing method name: " + methodName + " in instance: " + instance + " with params: " + Arrays.toString(parameters));
				if (log.isDebugEnabled()) {
					log.error("", e);
				}
				er = new ExecutionResult(null, true, e) ;
			}
		}
		
		return er ;
	}

	
	/**
	 * @param cl
	 * @param name
	 * @param params
	 */
	protected static Method getMethod(Class<?> cl, String name, Object[] params) {
		// A null params array leaves paramTypes null, which getMethod treats as an empty parameter
		// list, so only a no-argument method matches.
		Class<?>[] paramTypes = null ;
		if (params != null) {
			paramTypes = new Class[params.length] ;
			int i = 0 ;
			for (Object obj : params) {
				// Types are the exact runtime classes, so an Integer argument matches only a
				// parameter declared as Integer, not one declared as int or Number. A null element
				// throws NullPointerException here, which ExecutorCallable.call turns into an
				// error result.
				paramTypes[i++] = obj.getClass() ;
			}
		}
		try {
			return cl.getMethod(name, paramTypes) ;
		} catch (SecurityException e) {
			log.warn("SecurityException name: " + name + " params: " + Arrays.toString(paramTypes), e);
		} catch (NoSuchMethodException e) {
			log.warn("NoSuchMethodException name: " + name + " params: " + Arrays.toString(paramTypes), e);
		}
		return null ;
	}		

//------------------ inner classes	

	protected static class ExecutorCallable implements Callable<ExecutionResult> {
		private Object instance = null ;

		private String methodName ;

		private Object[] parameters ;
		
		private boolean error = false ;
		private Throwable throwable = null ;
		private long timeout ;
		
		/**
		 * 
		 * @param instance
		 * @param methodName
		 * @param parameters
		 * @param timeout
		 */
		public ExecutorCallable(Object instance, String methodName, Object[] parameters
				,long timeout) {
			this.instance = instance ;
			this.methodName = methodName ;
			this.parameters = parameters ;
			this.timeout = timeout ;
		}
		
		
		/* (non-Javadoc)
		 * @see java.util.concurrent.Callable#call()
		 */
		@Override
		public ExecutionResult call() throws Exception {

			try {
				// Any Throwable that simpleExecute does not handle, such as a NullPointerException
				// from getMethod, is caught below, so the future completes with an error result
				// instead of failing.
				return simpleExecute(instance, methodName, parameters) ;
				
			} catch (Throwable e) {
				throwable = e ;
				error = true ;
			}
			return new ExecutionResult(null, true, throwable) ;
		}

		/**
		 * @return the error
		 */
		public boolean isError() {
			return error;
		}

		/**
		 * @return the throwable
		 */
		public Throwable getThrowable() {
			return throwable;
		}

	}
	
	/**
	 * Outcome of one call: retValue on success, or error set to true together with the throwable.
	 * Fields are set once in the private constructor and have only getters, so only the enclosing
	 * class creates these.
	 */
	public static class ExecutionResult {
		private Throwable throwable ;

		private boolean error ;
		private Object retValue ;
			
		/**
		 * 
		 * @param retValue
		 * @param error
		 * @param throwable
		 */
		private ExecutionResult(Object retValue, boolean error, Throwable throwable) {
			this.retValue = retValue ;
			this.error = error ;
			this.throwable = throwable ;
		}
		/**
		 * @return the retValue
		 */
		public Object getRetValue() {
			return retValue;
		}
		/**
		 * @return the error
		 */
		public boolean getError() {
			return error;
		}
		/**
		 * @return the throwable
		 */
		public Throwable getThrowable() {
			return throwable;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// A null throwable prints as an empty string after "ex:".
			return "retValue: " + retValue + " error: " + error + " ex: " + (throwable==null?"":throwable.getMessage());
		}
	}

}
