/*
 * Configuration backed by a map: reads and writes go straight to the given map, or to a new
 * HashMap, with no copy. Writes are seen by later reads and by any other holder of that map.
 */
package net.dramerio.util;

import java.util.HashMap;
import java.util.Map;

public class MapConfiguration implements Configuration, ConfigurationSetter {
    private Map m;
    public MapConfiguration() {
        this(new HashMap());
    }
    public MapConfiguration(Map m) {
        this.m = m;
    }
    @Override
	public Object getConfigurationValue(String key) {
        return m.get(key);
    }
    @Override
	public void setConfigurationValue(String key,Object value) {
        m.put(key, value);
    }

}
