/*
 * Builds a lookup from identifiable classes to their allowed string values, using the
 * configuration. During init, each configured entry map is turned into an object by the global
 * class factory and filed under the class it reports. The nested entry type reads a class name and
 * a comma-separated value list, and exposes them as a class and a read-only set. getAllowedObjects
 * only returns entries after onInit has filled the map.
 */
package com.welmevio.framework.impl.conf;

import com.welmevio.framework.spec.AllowedValues;
import com.welmevio.framework.spec.AllowedValuesSet;
import com.welmevio.framework.spec.Identifiable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ListUtil;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;

public class AliasesBasedAllowedOption extends InitializableBase implements AllowedValuesSet{

    /**
     * Keyed by the class each entry reports, so two entries for the same class leave only the
     * later one.
     */
    Map<Class<? extends Identifiable>,AllowedValues> map = new HashMap<Class<? extends Identifiable>,AllowedValues>();



    @Override
    public void onInit() {

        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        // Reads the list of entry maps, accepting any of the paired container and element key
        // names.
        List<Map<String,Object>> l = ch.getList(new String[]{"objects","xobjects","yobjects","zobjects"}, new String[]{"object","xobject","yobject","zobject"});

        if(l != null){
            // The try wraps the whole loop, so a failing entry stops the loop, and the entries
            // already put stay in the map.
            try {
                for(Map<String,Object>  m: l){
                    AllowedValues av  = (AllowedValues) ClassFactoryManager.getGlobal().getInstance(m);
                    // The factory result is cast to AllowedValues, so each configured object has
                    // to implement it.
                    map.put(av.getClassname(),av);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public AllowedValues getAllowedObjects(Class<? extends Identifiable> classname){
        // A class with no configured entry gives null.
        return map.get(classname);
    }

    /**
     * One configured class with the values allowed for it, read from the "classname" and "values"
     * keys.
     */
    public static class AliasesBasedAllowedOptionEntry extends InitializableBase implements AllowedValues {

        List<String> l = new ArrayList<String>();
        Class<? extends Identifiable> clazz;

        Map<String,Object> export = new HashMap<String,Object>();

        @Override
        public void onInit() {
            super.onInit();
            ConfigurationHelper ch = getConfigurationHelper();
            String classname = ch.getString("classname");
            try {
                // An unknown class name turns into a RuntimeException, which fails this entry's
                // init.
                clazz = (Class<? extends Identifiable>) Class.forName(classname);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }

            String tmp = ch.getString("values");
            // With no "values" string, the list keeps its empty default, so getAllowed returns an
            // empty set, not null.
            if(!ObjectHelper.isVoid(tmp))
                l = StringUtil.toList(tmp,",");

            export.put("classname",classname);
            export.put("values",tmp);

        }

        @Override
        public Class<? extends Identifiable> getClassname() {
            return clazz;
        }

        @Override
        public Set<String> getAllowed() {
            // Builds a new set from the list on each call and wraps it read-only, so callers can't
            // change it and repeated values appear once.
            return Collections.unmodifiableSet(ListUtil.setFromList(l));
        }
    }

}
