/*
 * Keeps Bundles in a process-wide map keyed by string, created lazily by getInstance. put stamps
 * each entry with the current time and then sweeps the whole map for aged entries. consume hands a
 * Bundle back only once by removing it. The map is a ConcurrentHashMap, so single calls can come
 * from different threads.
 */
package app.common;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory singleton cache of Bundle instances keyed by string.
 * Entries are consumed on read; stale entries are dropped whenever a new one is put.
 */
public class BundleCache {

    //region Private Fields and Methods
    private static final Object lock = new Object();
    private static BundleCache instance;
    private static class CacheEntry {
        public final Bundle bundle;
        public final long timestamp;

        public CacheEntry(Bundle bundle, long timestamp) {
            this.bundle = bundle;
            this.timestamp = timestamp;
        }
    }
    private final ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<>();
    //endregion

    //region Public Methods
    public static BundleCache getInstance() {
        // Reads the field once, then rechecks it under the lock, so two threads that both see null
        // still end up sharing one instance.
        BundleCache result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null)
                    instance = result = new BundleCache();
            }
        }
        return result;
    }

    public boolean contains(String key) {
        return entries.containsKey(key);
    }

    public Bundle consume(String key) {
        // Removing and reading in one step means a second consume of the same key returns null, as
        // does a key that was never put.
        CacheEntry entry = entries.remove(key);
        if (entry != null) {
            return entry.bundle;
        }
        return null;
    }

    public void put(String key, Bundle bundle) {
        CacheEntry entry = new CacheEntry(bundle, Calendar.getInstance().getTimeInMillis());

        //expire items older than 1 hour
        List<String> staleKeys = new ArrayList<>();
        // The new entry is stored before the sweep, so it is checked against the age limit too,
        // using a timestamp taken a moment earlier.
        entries.put(key, entry);
        long now = Calendar.getInstance().getTimeInMillis();

        for (Map.Entry<String, CacheEntry> mapEntry : entries.entrySet()) {
            if (TimeUtils.hoursBetween(now, mapEntry.getValue().timestamp) > 1) {
                staleKeys.add(mapEntry.getKey());
            }
        }

        // Stale keys are gathered first and removed here, after the loop over entrySet has
        // finished.
        for (String k : staleKeys) {
            entries.remove(k);
        }
    }

    public void remove(String key) {
        entries.remove(key);
    }
    //endregion
}
