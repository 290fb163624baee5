/*
 * Static helpers that report timing figures for a Poolable from its creation and passivation
 * times.
 */
package com.welmevio.util.pool;

public final class PoolableUtil {

	private PoolableUtil() {
		//private constructor for providing uninstantiable class
	}

	public static final <T> String printStats(Poolable<T> re) {
		StringBuilder sb = new StringBuilder();
		sb.append("Class: ").append(re.getClass().getName());
		sb.append(" Active("+re.isActive()+") Creation time: "+re.getCreation());
		// Each age is the current clock minus the stored time, e.g. created at 1000 and read at
		// 1500 gives 500 ms.
		sb.append(" Creation since now: ").append(System.currentTimeMillis() - re.getCreation()).append(" ms. Passivation since now: ");
		sb.append(System.currentTimeMillis() - re.getPassivation()).append(" ms");
		return sb.toString();
	}

	public static final <T> long aliveTime(Poolable<T> re) {
		// An inactive object yields -1 rather than an age.
		return re.isActive()?(System.currentTimeMillis() - re.getCreation()):-1;
	}

}
