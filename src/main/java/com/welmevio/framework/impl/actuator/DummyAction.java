/*
 * Placeholder action that prints its two configured parameters when executed and otherwise does
 * nothing: it accepts every event type, expects no run time, returns no future and has no exchange
 * form.
 */
package com.welmevio.framework.impl.actuator;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.framework.spec.event.EventBaseType;

import java.util.Collection;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

public class DummyAction extends InitializableBase implements ActuatorAction {
    private String param1;
    private String param2;

    @Override
    public void onInit() {
        super.onInit();
        
        ConfigurationHelper ch = getConfigurationHelper();
        
        param1 = ch.getString("param1");
        param2 = ch.getString("param2");
    }

    public String getID() {
        return "DUMMY_ACTION";
    }

    /**
     * Output goes to standard out; returning null leaves an executor no future to track.
     */
    public ActionFuture execute(ActuatorEvent event) {
        System.out.println("Executing dummy actuator action! Param1: " + param1 + ". Param2: " + param2);
        return null;
    }
    
    @Override
    public void stop() {
    }

    /**
     * Compatible with any type, so an actuator map holding this action always passes its
     * isCompatible check.
     */
    public boolean isCompatible(EventBaseType type) {
        return true;
    }

    @Override
    public long getExpectedDuration() {
        // With zero, DefaultActionExecutor uses a zero cleanup threshold and a zero cache TTL for
        // this action.
        return 0;
    }
    
    @Override
    public long getRunningContext(ActuatorEvent event) {
        // Derived only from the constant ID, so every event maps to the same running context.
        return getID().hashCode();
    }

    @Override
    public Map toXMap() {
        // Returns null rather than a map.
        return null;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
    }

    @Override
    public void addHiddenAttribute(String att) {
    }

    @Override
    public void addHiddenAttributes(Collection<String> atts) {
    }

    @Override
    public void verify(Map xmap, Map<String, Object> ctx) throws ActuatorException {
    }
    
}
