/*
 * Keeps a registry of actuator maps, each pairing an event type with an action, built at
 * initialisation from configuration. onInit collects actuator configs from three lists,
 * instantiates each through the global class factory and passes it to add. add rejects null or
 * incompatible maps and otherwise files the map under a generated id, also grouping ids by event
 * type. Callers then look maps up by id, enumerate ids, or stop every action.
 */
package com.welmevio.framework.impl.actuator;

import com.welmevio.framework.spec.actuator.ActuatorManagement;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.event.EventBaseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.IDGenerator;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;

public class DefaultActuatorManagement extends InitializableBase implements ActuatorManagement {

    private static final ClassLog log = ClassLog.getClassLog("[ACTUATOR_MGM]");
    
    private static final String ID_TYPE = "ACT_";
    
    /**
     * Insertion-ordered, so ids iterate in the order actuators were added.
     */
    private Map<String, ActuatorMap> actuators = new LinkedHashMap<>();
    /**
     * For each event type, the ids of its actuators in add order.
     */
    private Map<EventBaseType, List<String>> events = new LinkedHashMap<>();
    
    /**
     * Names from the comma-separated "actions" setting; duplicates collapse into one entry.
     */
    private Set<String> actions = new HashSet<>();
    
    @Override
    @SuppressWarnings("unchecked")
    public void onInit() {
        if (log.isDebugEnabled()) {
            log.debug("Initialization start...");
        }
        
        super.onInit();
        
        ConfigurationHelper ch = getConfigurationHelper();
        
        actions.addAll(StringUtil.toList(ch.getString("actions"), ","));
        
        // Lists are appended x, then y, then z, which fixes the order actuators are added and ids
        // generated.
        List<Map> maps = new ArrayList<>();
        List<Map> tmp = ch.getList("xstaticActuators", "xactuator");
        if (tmp != null) {
            maps.addAll(tmp);
        }
        tmp = ch.getList("ystaticActuators", "yactuator");
        if (tmp != null) {
            maps.addAll(tmp);
        }
        tmp = ch.getList("zstaticActuators", "zactuator");
        if (tmp != null) {
            maps.addAll(tmp);
        }
        
        if (maps != null) {
            for (Map config : maps) {
                try {
                    add((ActuatorMap) ClassFactoryManager.getGlobal().getInstance(config));
                } catch (Exception e) {
                    log.error("onInit() error adding actuator for: " + config.get("class") + ". Error message: " + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("", e);
                    }
                }
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Initialization end.");
        }
    }

    @Override
    public String add(ActuatorMap actuator) {
        if (actuator == null) return null;
        
        if (!actuator.isCompatible()) {
            log.warn("add() actuator action[" + actuator.getAction() + "] is not compatible with type: " + actuator.getEventType());
            return null;
        }
        
        // Generated ids carry the "ACT_" prefix.
        String id = IDGenerator.generateNewId(ID_TYPE);
        
        actuators.put(id, actuator);
        updateEventsMap(id, actuator.getEventType());
        
        return id;
    }
    
    private void updateEventsMap(String id, EventBaseType type) {
        List<String> ids = events.get(type);
        
        if (ids == null) {
            ids = new ArrayList<>();
            events.put(type, ids);
        }
        
        ids.add(id);
    }

    @Override
    public Set<String> getIds() {
        // Returns the registry's live key set, not a copy.
        return actuators.keySet();
    }

    @Override
    public ActuatorMap getForId(String id) {
        return actuators.get(id);
    }
    
    @Override
    public void stopAll() {
        for (ActuatorMap actuatorMap : actuators.values()) {
            try {
                // Each action is stopped in its own try, so one failure does not prevent stopping
                // the rest.
                actuatorMap.getAction().stop();
            } catch (Exception e) {
                log.error("stopAll() error while stopping action " + actuatorMap.getAction() + ". Error message: " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
            }
        }
    }

    @Override
    public Collection<String> getAvailableActions() {
        // Read-only view over the set.
        return Collections.unmodifiableSet(actions);
    }

}
