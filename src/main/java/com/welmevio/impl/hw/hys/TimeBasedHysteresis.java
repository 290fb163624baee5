/*
 * Debounces range crossings in time. Entering IN_RANGE needs in-range readings spanning more than
 * lowLevelInTime ms when coming from below, or highLevelInTime ms from above, tracked by the
 * candidate flags and times. Leaving it needs an out-of-range reading more than lowLevelOutTime or
 * highLevelOutTime ms after the last in-range one, tracked by inRangeTime. All four times default
 * to 5000 ms.
 */
package com.welmevio.impl.hw.hys;

import com.welmevio.framework.spec.hw.Hysteresis;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class TimeBasedHysteresis extends HysteresisSupport {
	private int lowLevelInTime;
	private int lowLevelOutTime;
	private int highLevelInTime;
	private int highLevelOutTime;

	private boolean fromBelowCandidate;
	private long fromBelowCandidateTime;
	private boolean fromAboveCandidate;
	private long fromAboveCandidateTime;
	private long inRangeTime;
	private State oldState = State.NOT_INITED;

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		lowLevelInTime = ch.getInt("lowLevelInTime", 5000);
		lowLevelOutTime = ch.getInt("lowLevelOutTime", 5000);
		highLevelInTime = ch.getInt("highLevelInTime", 5000);
		highLevelOutTime = ch.getInt("highLevelOutTime", 5000);
	}

	/**
	 * Synchronized so concurrent readings update the candidate and state fields one at a time;
	 * listeners run while the lock is held.
	 */
	public synchronized void measure(double measure) {
		long now = System.currentTimeMillis();
		if (State.NOT_INITED.equals(state)) {
			// initialization mechanism, for the first measure we
			// don't apply time based logic, we just go to a
			// correct status based on range comparison.
			inRangeTime = now;// just to initialize it to something
			if (range.isBelowRange(measure)) {
				oldState = state;
				state = State.BELOW_RANGE;
			} else if (range.isAboveRange(measure)) {
				oldState = state;
				state = State.ABOVE_RANGE;
			} else {
				//Even when it is in range we can't be sure that 
				//it was in range. so we put it below and then
				//the measure alg will help it to go in. 
				//and only when we reach the in-range state we 
				//use that time as a initial time.
				oldState = state;
				state = State.BELOW_RANGE;
				fromBelowCandidate = true;
				fromBelowCandidateTime = now;
			}

			// Each first reading notifies, with NOT_INITED as the old state.
			notifyListeners(oldState, state);
			return;
		}
		if (range.isInRange(measure)) {
			if (State.BELOW_RANGE.equals(state)) {
				// Example with lowLevelInTime 5000: an in-range reading at t=0 opens the
				// candidate, one at t=3000 changes nothing, and one at t=5001 moves to IN_RANGE;
				// an out-of-range reading at t=4000 would clear the flag and restart the wait.
				if (!fromBelowCandidate) {
					fromBelowCandidate = true;
					fromBelowCandidateTime = now;
					if(debug){
						log.info("Hysteresis["+getId()+"] first measure["+measure+"] from below in range.") ;
					}
				} else if (now - fromBelowCandidateTime > lowLevelInTime) {
					fromBelowCandidate = false;
					oldState = state;
					inRangeTime = now;
					state = State.IN_RANGE;
					notifyListeners(oldState, state);
				}
			} else if (State.ABOVE_RANGE.equals(state)) {
				if (!fromAboveCandidate) {
					fromAboveCandidate = true;
					fromAboveCandidateTime = now;
					if(debug){
						log.info("Hysteresis["+getId()+"] first measure["+measure+"] from above in range.") ;
					}
				} else if (now - fromAboveCandidateTime > highLevelInTime) {
					fromAboveCandidate = false;
					oldState = state;
					inRangeTime = now;
					state = State.IN_RANGE;
					notifyListeners(oldState, state);
				}
			} else { /* already in range */
				// Only IN_RANGE reaches here, since NOT_INITED returned earlier; refreshing
				// inRangeTime on each reading makes the out-time checks count from the last
				// in-range reading.
				oldState = state;
				state = State.IN_RANGE;
				inRangeTime = now;
				// An unchanged IN_RANGE is resent only when resendInRangeStatusTime is positive
				// and has elapsed since the last notification.
				if (!State.IN_RANGE.equals(oldState) ||
						(resendInRangeStatusTime>0 && now - lastStateSentTime > resendInRangeStatusTime) ){
					notifyListeners(oldState, state);
				}
			}
		} else {
			fromBelowCandidate = false;
			fromAboveCandidate = false;
			oldState = state;
			if (range.isBelowRange(measure)) {
				// Within the out-time window the state stays IN_RANGE and nothing is sent: with
				// lowLevelOutTime 5000 and the last in-range reading at t=0, a low reading at
				// t=2000 is ignored and one at t=6000 moves to BELOW_RANGE.
				if (State.IN_RANGE.equals(state)
						&& now - inRangeTime > lowLevelOutTime) {
					oldState = state;
					state = State.BELOW_RANGE;
				} else if (!State.IN_RANGE.equals(state)){
					// From ABOVE_RANGE a low reading switches straight to BELOW_RANGE, with no
					// wait.
					oldState = state;
					state = State.BELOW_RANGE;
				} 
			} else { /* is above range */
				if (State.IN_RANGE.equals(state)
						&& now - inRangeTime > highLevelOutTime) {
					oldState = state;
					state = State.ABOVE_RANGE;
				} else if (!State.IN_RANGE.equals(state)){
					oldState = state;
					state = State.ABOVE_RANGE;
				}
			}
			// Notifies on any change, and resends an unchanged BELOW_RANGE or ABOVE_RANGE once
			// resendOutRangeStatusTime is positive and has elapsed.
			if (!state.equals(oldState)
					|| (!State.IN_RANGE.equals(state) && resendOutRangeStatusTime>0 && now - lastStateSentTime > resendOutRangeStatusTime) ){
				notifyListeners(oldState, state);
			} 
		}
	}

	public void synch() {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setInt(m, "lowLevelInTime", lowLevelInTime);
		XMLMarshallableUtil.setInt(m, "lowLevelOutTime", lowLevelOutTime);
		XMLMarshallableUtil.setInt(m, "highLevelInTime", highLevelInTime);
		XMLMarshallableUtil.setInt(m, "highLevelOutTime", highLevelOutTime);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		lowLevelInTime = XMLMarshallableUtil.getInt(m, "lowLevelInTime");
		lowLevelOutTime = XMLMarshallableUtil.getInt(m, "lowLevelOutTime");
		highLevelInTime = XMLMarshallableUtil.getInt(m, "highLevelInTime");
		highLevelOutTime = XMLMarshallableUtil.getInt(m, "highLevelOutTime");
	}
}
