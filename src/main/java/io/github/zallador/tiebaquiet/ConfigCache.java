package io.github.zallador.tiebaquiet;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Static holder for one shared cache keyed by each HookSpec's prefKey. Every accessor below holds
 * the cache's read lock for the whole of its access.
 */
public abstract class ConfigCache {
    public static final androidx.emoji2.text.p_2 pageCache = new androidx.emoji2.text.p_2(12);
    public static final common.QueueLock queueLock = new common.QueueLock(3);

    public static void clearEntry(HookSpec spec) {
        String prefKey = spec.prefKey;
        androidx.emoji2.text.p_2 cache = pageCache;
        // The unlock sits in finally, so an exception from the call below cannot leave the read
        // lock held.
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) cache.c;
        ((ReadWriteLock) lock).readLock().lock();
        try {
            cache.E(prefKey);
        } finally {
            ((ReadWriteLock) lock).readLock().unlock();
        }
    }

    public static boolean hasValue(HookSpec spec) {
        androidx.emoji2.text.p_2 cache = pageCache;
        String prefKey = spec.prefKey;
        ((ReadWriteLock) (ReentrantReadWriteLock) cache.c).readLock().lock();
        boolean present;
        try {
            hits.HitCounter hitCounter = cache.n(prefKey);
            // No counter for the key counts as no value.
            if (hitCounter == null) {
                present = false;
            } else {
                // The pending list is read under the counter's own monitor, the same monitor
                // addValue holds while it updates the counter.
                synchronized (hitCounter) {
                    present = !hitCounter.pending.isEmpty();
                }
            }
        } finally {
            ((ReadWriteLock) (ReentrantReadWriteLock) cache.c).readLock().unlock();
        }
        return present;
    }

    public static void addValue(HookSpec spec, String code) {
        // A null spec is ignored without error. The two store methods below do the same.
        if (spec == null) return;
        androidx.emoji2.text.p_2 cache = pageCache;
        String prefKey = spec.prefKey;
        ((ReadWriteLock) (ReentrantReadWriteLock) cache.c).readLock().lock();
        try {
            hits.HitCounter hitCounter = cache.E(prefKey);
            if (hitCounter != null) {
                synchronized (hitCounter) {
                    // Null or empty codes are kept out of names but are still passed to the call
                    // below.
                    boolean blank = code == null || code.isEmpty();
                    if (!blank) hitCounter.names.add(code);
                    androidx.emoji2.text.p_2.l(hitCounter, code);
                }
            }
        } finally {
            ((ReadWriteLock) (ReentrantReadWriteLock) cache.c).readLock().unlock();
        }
    }

    public static void storeValue(HookSpec spec, String code) {
        if (spec == null) return;
        String prefKey = spec.prefKey;
        // This differs from storeValueForced only in the final false flag.
        pageCache.u(prefKey, code, androidx.emoji2.text.p_2.v(code), false);
    }

    public static void storeValueForced(HookSpec spec, String code) {
        if (spec == null) return;
        String prefKey = spec.prefKey;
        pageCache.u(prefKey, code, androidx.emoji2.text.p_2.v(code), true);
    }
}
