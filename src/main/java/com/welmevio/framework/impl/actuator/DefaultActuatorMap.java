/*
 * Binds one actuator action to one event type, built either from configuration in onInit or from
 * an exchange map in fromXMap, and written back out by toXMap. The event is described by a map
 * whose "class" and "type" entries are resolved to a type through EventUtil. verify checks an
 * exchange map by delegating its action part to the current action and requiring its event part to
 * resolve to a type.
 */
package com.welmevio.framework.impl.actuator;

import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.util.EventUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

public class DefaultActuatorMap extends InitializableBase implements ActuatorMap {

    private ActuatorAction action;
    private EventBaseType type;
    private Collection<String> hidden = new HashSet<>();
    
    public void onInit() {
        super.onInit();
        
        ConfigurationHelper ch = getConfigurationHelper();
        action = (ActuatorAction) ch.getObject("action");
        
        if (ch.getMap("event") != null) {
            String typeClass = (String) ch.getMap("event").get("class");
            String typeStr = (String) ch.getMap("event").get("type");
            
            // A lookup failure is only printed, leaving type null for later calls such as
            // isCompatible.
            try {
                type = EventUtil.lookUpType(typeClass, typeStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public EventBaseType getEventType() {
        return type;
    }
    
    @Override
    public ActuatorAction getAction() {
        return action;
    }

    @Override
    public boolean isCompatible() {
        // Delegates to the action, so an action must already be set.
        return action.isCompatible(type);
    }

    @Override
    public Map toXMap() {
        Map m = new HashMap<>();
        Map tmp = new HashMap<>();
        // Writes the same "class" and "type" keys that onInit reads from its event map.
        tmp.put("class", type.getClass().getName());
        tmp.put("type", type.toString());
        m.put("event", tmp);
        m.put("action", action.toXMap());
        return m;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        Map eventMap = (Map) m.get("event");
        Map actionMap = (Map) m.get("action");
        
        try {
            type = EventUtil.lookUpType(eventMap);
        
            // When the action map has no "class", its "id" is copied in so the class factory has a
            // class to instantiate; this changes the caller's map.
            if (!actionMap.containsKey("class")) {
                actionMap.put("class", (String) actionMap.get("id"));
            }
            action = (ActuatorAction) ClassFactoryManager.getGlobal().getInstance(actionMap);
        } catch (Exception e) {
            // Any failure, including a missing action entry, surfaces as InvalidFormatException.
            throw new InvalidFormatException("Error parsing actuator map", e);
        }
    }

    @Override
    public void addHiddenAttribute(String att) {
        // A null attribute is ignored.
        if (att != null) {
            hidden.add(att);
        }
    }

    @Override
    public void addHiddenAttributes(Collection<String> atts) {
        if (atts != null) {
            hidden.addAll(atts);
        }
    }

    @Override
    public void verify(Map xmap, Map<String, Object> ctx) throws ActuatorException {
        if (action != null) {
            // The incoming action section is checked by the currently held action, and skipped
            // when none is set.
            action.verify((Map) xmap.get("action"), ctx);
        }
        Map eventMap = (Map) xmap.get("event");
        try {
            EventBaseType t = EventUtil.lookUpType(eventMap);
            // An unresolvable type is reported as INVALID_EVENT together with the raw type string.
            if (t == null) {
                throw new ActuatorException("INVALID_EVENT: " + (String) eventMap.get("type"));
            }
        } catch (ActuatorException e) {
            // Rethrown as-is so the generic catch below does not wrap it.
            throw e;
        } catch (Exception e) {
            throw new ActuatorException("Error parsing actuator map", e);
        }
    }
    
    @Override
    public String toString() {
        return "Type[" + type + "] action: " + action;
    }

}
