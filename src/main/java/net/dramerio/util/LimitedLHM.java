/*
 * A map that evicts its least recently accessed entry once a put pushes it past the limit, routing
 * each eviction through the overridable onRemove.
 */
package net.dramerio.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LimitedLHM extends LinkedHashMap {
    private int hardsize;

    public LimitedLHM(int size) {
        // The true argument orders entries by access, so the eldest entry is the least recently
        // read or written.
        super(16, 0.75f, true);
        if (size <= 0) {
            throw new IllegalArgumentException("BadHardSize");
        }
        this.hardsize = size;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldestEntry) {
        boolean remove = hardsize > 0 ? size() > hardsize : false;
        if (remove) {
            onRemove(eldestEntry);
        }
        // Returns false because onRemove has already removed the entry; a limit of zero or less,
        // reachable only through setSize, turns eviction off.
        return false;
    }

    protected void onRemove(Map.Entry eldestEntry) {
        Object key = eldestEntry.getKey();
        remove(key);
    }

    public void setSize(int size) {
        this.hardsize = size;
    }
}
