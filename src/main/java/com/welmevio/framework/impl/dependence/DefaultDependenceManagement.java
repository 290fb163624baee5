/*
 * Implements DependenceManagement for generic source and target types. During init it reads the
 * "sources"/"source" list from the configuration. getDependencies returns null for any source. The
 * nested Node type reads an application object and a class name from its own configuration.
 */
package com.welmevio.framework.impl.dependence;

import com.welmevio.framework.spec.dependence.DependenceManagement;
import com.welmevio.framework.spec.dependence.RequirementTree;

import java.util.List;
import java.util.Map;

import net.dramerio.util.Application;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

public class DefaultDependenceManagement<S,T> extends InitializableBase implements DependenceManagement<S,T> {

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        List<Map> l = ch.getList("sources","source");
        if( l != null){
            for(Map map : l){
            }
        }

    }

    @Override
    public RequirementTree<S, T> getDependencies(S source) {
        return null;
    }

    public static class Node extends InitializableBase{

        private Application app;
        private String className;

        @Override
        public void onInit() {
            super.onInit();
            ConfigurationHelper ch = getConfigurationHelper();
            // The "app" value is cast to Application, so the configured object has to be of that
            // type.
            app = (Application) ch.getObject("app");
            className = ch.getString("className");
        }
    }


}
