/*
 * A read-only view of a map that puts the prefix in front of every key, so prefix "db." with key
 * "url" reads "db.url"; a null prefix leaves keys unchanged.
 */
package net.dramerio.util;

import java.util.Map;

public class MapPrefixConfiguration implements Configuration {
    private Map m;
    private String prefix;
    public MapPrefixConfiguration(Map m,String prefix) {
        this.m = m;
        this.prefix = prefix;
    }
    @Override
	public Object getConfigurationValue(String key) {
        return prefix != null ? m.get(prefix+key) : m.get(key);
    }

}
