/*
 * Creates named caches and keeps each one it returns, so clearCaches() can empty all of them at
 * once. getNew first asks the global class factory for "CACHE." plus the name, then for
 * "CACHE.DEFAULT". Both calls pass a "desc" of name and description joined by a dot, and a
 * SoftHardLRUCacheX is the last fallback.
 */
package net.dramerio.util.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ObjectCache;

public final class ObjectCacheManager {

    private static List<ObjectCache> objectcaches = new ArrayList<ObjectCache>();

    /**
     * map format:
     * desc:  how this cache is going to be used (used to distinguish from others that access to same data
     */
    public static synchronized ObjectCache getNew(String ocname, String desc) {
        Map hm = new HashMap();
        hm.put("desc", ocname + "." + desc);
        ObjectCache oc = (ObjectCache) ClassFactoryManager.getGlobal().getInstance("CACHE." + ocname, hm);
        if (oc == null)
            oc = (ObjectCache) ClassFactoryManager.getGlobal().getInstance("CACHE.DEFAULT", hm);

        if (oc == null)
            oc = new SoftHardLRUCacheX(200, 200, 60 * 60 * 1000, false);
        if (oc != null)
            objectcaches.add(oc);
        return oc;
    }

    public static synchronized void clearCaches() {
        for (ObjectCache oc : objectcaches) {
            oc.clear();
        }
    }

}
