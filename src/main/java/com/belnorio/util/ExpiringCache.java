/*
 * A process-wide, static key-value store in which every put schedules a Timer task that removes
 * its key after the expiry. All public methods lock the class, and each expiry task takes the same
 * lock. The Timer is created when the cache goes from empty to non-empty and cancelled once the
 * cache empties, so its thread lives only while entries exist.
 */
package com.belnorio.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ClassName: ExpiringCache
 * <p/>
 * <p/>
 * 临时缓存
 */
@SuppressWarnings("unused")
public class ExpiringCache {
    private static Timer timer;
    private static HashMap<String, Object> cache = new HashMap<>();

    public synchronized static void put(final String key, Object value, long expire) {
        // A non-positive expiry means one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
        final long myExpire = expire > 0 ? expire : 24 * 60 * 60 * 1000;
        // Checked before the insert, so a new Timer is made only when this put fills an empty
        // cache.
        final boolean cacheEmpty = cache.isEmpty();
        cache.put(key, value);
        if (cacheEmpty) {
            timer = new Timer();
        }
        // Each put schedules its own task. Re-putting a key leaves the earlier task pending, and
        // that task removes the newer value at the older deadline.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (ExpiringCache.class) {
                    cache.remove(key);
                    cancelTimerIfEmpty();
                }
            }
        }, myExpire);
    }

    public synchronized static Object get(String key) {
        return cache.get(key);
    }

    public synchronized static Object get(String key, boolean withRemove) {
        Object obj = cache.get(key);
        if (withRemove) {
            // The removal may empty the cache and so cancel the Timer.
            remove(key);
        }
        return obj;
    }

    public synchronized static boolean containsKey(String key) {
        return cache.containsKey(key);
    }

    public synchronized static void put(String key, Object value) {
        put(key, value, 0);
    }

    public synchronized static String putTemporary(Object value) {
        // Keys are unique within the process, because each one takes a fresh sequence number.
        String key = "expire-key#" + AppUtils.nextSequence();
        put(key, value, 0);
        return key;
    }

    public synchronized static Object remove(String key) {
        Object value = cache.remove(key);
        cancelTimerIfEmpty();

        return value;
    }

    public synchronized static void removeByPrefix(String prefix) {
        Set<String> keys = cache.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key.startsWith(prefix)) {
                // Removing through the iterator deletes the entry from the map, and avoids a
                // ConcurrentModificationException during iteration.
                it.remove();
            }
        }
        cancelTimerIfEmpty();
    }

    public synchronized static void clear() {
        cache.clear();
        cancelTimerIfEmpty();
    }

    /**
     * Callers must hold the class lock; every caller here does.
     */
    private static void cancelTimerIfEmpty() {
        if (timer != null && cache.isEmpty()) {
            timer.cancel();
            timer = null;
        }
    }
}
