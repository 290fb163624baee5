/*
 * Shared base for hysteresis implementations: it loads the range limits and resend intervals from
 * configuration or an XML map, keeps the current state and passes changes to registered listeners.
 * A subclass such as TimeBasedHysteresis implements measure, updates the protected state and calls
 * notifyListeners, whose timestamp in lastStateSentTime controls when an unchanged state is
 * resent.
 */
package com.welmevio.impl.hw.hys;

import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.framework.spec.hw.HysteresisSetter;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MinMaxNumber;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public abstract class HysteresisSupport extends InitializableBase implements
		Hysteresis, HysteresisSetter {
	protected static final ClassLog log = ClassLog.getClassLog("[HW]");
	private String id;
	/**
	 * Copy-on-write: duplicate registrations are ignored, and notifyListeners iterates a snapshot,
	 * so listeners may register or remove themselves while being notified.
	 */
	private Set<HysteresisListener> lis = new CopyOnWriteArraySet<HysteresisListener>();
	protected State state = State.NOT_INITED;
	private double lowLevel;
	private double highLevel;
	/**
	 * Built from lowLevel and highLevel and rebuilt wherever they are set, in onInit and fromXMap,
	 * so it never disagrees with them.
	 */
	protected MinMaxNumber range;
	protected int resendInRangeStatusTime;
	protected int resendOutRangeStatusTime;
	protected long lastStateSentTime = -1;
	protected boolean debug;

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		debug = ch.getBoolean("debug", false) ;
		// Defaults give a range of -1 to 1; the resend intervals default to -1, which leaves
		// resending off in TimeBasedHysteresis, since it resends only on positive intervals.
		lowLevel = ch.getDouble("lowLevel",-1);
		highLevel = ch.getDouble("highLevel", 1);
		range = new MinMaxNumber(lowLevel, highLevel);
		resendInRangeStatusTime = ch.getInt("resendInRangeStatusTime", -1);
		resendOutRangeStatusTime = ch.getInt("resendOutRangeStatusTime", -1);
	}
	

	public String getId() {
		return id;
	}

	public double getLowLevel() {
		return lowLevel;
	}

	public double getHighLevel() {
		return highLevel;
	}

	public State getState() {
		return state;
	}

	public void registerListener(HysteresisListener l) {
		lis.add(l);
	}

	public boolean removeListener(HysteresisListener l) {
		return lis.remove(l);
	}

	public void setId(String id) {
		this.id = id;
	}

	protected void notifyListeners(State oldState, State state) {
		if (log.isDebugEnabled()) {
			log.info("[" + getId() + "] current state is: " + state
					+ ". Old state was: " + oldState);
		}
		// Stamped before the loop, even with no listeners, so resend timing counts from each
		// notification attempt rather than from a successful delivery.
		lastStateSentTime = System.currentTimeMillis();
		for (HysteresisListener l : lis) {
			try {
				l.onStateChange(new HysteresisStateEventX(this, oldState, state));
			} catch (Exception e) {
				if (LogUtil.shouldLogWithTimeFrequency(getId(), 60000L)) {
					log.error("Error notifiyng hysteresis listener. ", e);
				}
			}
		}
	}

	protected static class HysteresisStateEventX implements
			HysteresisStateEvent {
		private State oldState;
		private State state;
		private HysteresisSupport hys;

		public HysteresisStateEventX(HysteresisSupport hys, State oldState,
				State state) {
			this.oldState = oldState;
			this.state = state;
			this.hys = hys;
		}

		public Hysteresis getHysteresis() {
			return hys;
		}

		public State getOldState() {
			return oldState;
		}

		public State getNewState() {
			return state;
		}
	}

	/**
	 * Writes only the class alias, the levels and the resend intervals; the ID and the current
	 * state are not kept.
	 */
	public Map toXMap() {
		Map m = new LinkedHashMap() ;
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(this)) ;
		XMLMarshallableUtil.setDouble(m, "lowLevel", lowLevel) ;
		XMLMarshallableUtil.setDouble(m, "highLevel", highLevel) ;
		XMLMarshallableUtil.setInt(m, "resendInRangeStatusTime", resendInRangeStatusTime) ;
		XMLMarshallableUtil.setInt(m, "resendOutRangeStatusTime", resendOutRangeStatusTime) ;
		return m ;
	}
	public void fromXMap(Map m) throws InvalidFormatException {
		lowLevel = XMLMarshallableUtil.getDouble(m, "lowLevel") ;
		highLevel = XMLMarshallableUtil.getDouble(m, "highLevel") ;
		range = new MinMaxNumber(lowLevel, highLevel);
		resendInRangeStatusTime = XMLMarshallableUtil.getInt(m, "resendInRangeStatusTime") ;
		resendOutRangeStatusTime = XMLMarshallableUtil.getInt(m, "resendOutRangeStatusTime") ;
	}
	public void addHiddenAttribute(String att) {
	}
	public void addHiddenAttributes(Collection<String> atts) {
	}
}
