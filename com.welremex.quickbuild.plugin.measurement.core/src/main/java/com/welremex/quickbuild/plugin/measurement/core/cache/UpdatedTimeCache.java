/*
 * Tracks each node's last update time, read from MeasurementDataManager on a miss and overwritten
 * by put. Entries expire 30 minutes after they are written, so the value is read again from
 * storage after that. A separate counter keeps a single overall latest timestamp for getLatest.
 */
package com.welremex.quickbuild.plugin.measurement.core.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public enum UpdatedTimeCache {
    INSTANCE;

    private AtomicLong latest = new AtomicLong(0);

    // (node source, last updated time)
    private LoadingCache<String, Long> cache = CacheBuilder.newBuilder().maximumSize(5000)
            .expireAfterWrite(30, TimeUnit.MINUTES).build(new CacheLoader<String, Long>() {

                @Override
                public Long load(String nodeAddress) throws Exception {
                    MeasurementDataManager dataManager = MeasurementDataManager.instance;
                    Long time = dataManager.getLastTimestamp(nodeAddress);
                    if (time == null) {
                        time = 0L;
                    }
                    // Keeps the running maximum, so loading 800 when latest is 1000 leaves 1000.
                    latest.accumulateAndGet(time, Math::max);
                    return time;
                }
            });

    public long get(String source) {
        // Exceptions thrown by the loader come back wrapped in an unchecked exception.
        return cache.getUnchecked(source);
    }

    public long getLatest() {
        return latest.get();
    }

    public void put(String source, long timestamp) {
        cache.put(source, timestamp);
        // Unlike a load, this overwrites latest with the given timestamp even when it is lower.
        latest.set(timestamp);
    }

    public void invalidateAll() {
        // Only the per-node entries are cleared; latest keeps its value.
        cache.invalidateAll();
    }

    public void invalidate(String source){
        cache.invalidate(source);
    }

    public Map<String, Long> asMap() {
        // The returned map is a live view: reading it does not trigger loads, and changes made
        // through it go into the cache.
        return cache.asMap();
    }
}
