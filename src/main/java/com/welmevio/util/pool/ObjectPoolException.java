/*
 * Checked exception for pool failures, holding one or more Errors codes in an EnumSet.
 */
package com.welmevio.util.pool;

import java.util.EnumSet;
import java.util.Set;

public class ObjectPoolException extends Exception {

	public static enum Errors {

		/**
		 * Thrown by borrowObject when the pool is empty and maxCreated objects already exist.
		 */
		MAX_CREATED_REACHED

	}

	private static final long serialVersionUID = 1L;

	private EnumSet<Errors> errorsSet;

	public ObjectPoolException(Errors error) {
		errorsSet = EnumSet.of(error);
	}

	public ObjectPoolException(Errors error, Errors... errors) {
		// Listing a code more than once keeps only one copy in the set.
		errorsSet = EnumSet.of(error, errors);
	}

	public Set<Errors> getErrors() {
		return errorsSet;
	}

}
