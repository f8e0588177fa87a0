/*
 * Keeps per-feature entries in one shared store keyed by each HookSpec's prefKey, with static
 * helpers to release a feature, test whether it has entries, add markers and record categories or
 * tags. release, hasEntries and addMarker hold the read lock of the store's lock field while they
 * touch the store. hasEntries and addMarker also synchronize on the entry itself, so entry data is
 * read and changed under one monitor. record and recordUnique call the store without taking that
 * lock here, and differ only in their final boolean flag.
 */
package io.github.zallador.tiebaquiet;

import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.anchor.AnchorResolver;
import app.anchors.AnchorsState;
import app.anchors.ResolvedProfile;

import util.CacheEntry;
import util.SlotPair;
import callbacks.CallbackGroup;

/**
 * 按特性键归档的条目存储; 条目访问在 {@code store.second} 的读锁下进行.
 */
public abstract class FeatureStore {
    public static final CallbackGroup cleanupQueue;
    public static final SlotPair store;
    /** The same store, as the mount sweeper records into it. */
    public static final SlotPair status;
    /** Reports list features in prefKey order. */
    public static final Comparator<HookSpec> FEATURE_COMPARATOR = (x, y) -> x.prefKey.compareTo(y.prefKey);
    /** The module's anchor resolver, once anchors.json has loaded; it caches the anchors it resolved. */
    public static volatile AnchorResolver anchors;

    static {
        Collections.unmodifiableSet(Collections.singleton("feed_sweep"));
        store = new SlotPair(12);
        status = store;
        cleanupQueue = new CallbackGroup(3);
    }

    public static void release(HookSpec spec) {
        // Lookups use prefKey, so two specs with the same prefKey would share one entry.
        String key = spec.prefKey;
        ((ReentrantReadWriteLock) store.second).readLock().lock();
        try {
            store.entry(key);
        } finally {
            ((ReentrantReadWriteLock) store.second).readLock().unlock();
        }
    }

    /** 该特性是否已有条目. */
    public static boolean hasEntries(HookSpec spec) {
        SlotPair s = store;
        String k = spec.prefKey;
        ((ReentrantReadWriteLock) s.second).readLock().lock();
        try {
            CacheEntry e = s.findEntry(k);
            // No entry for this key counts as having no entries.
            if (e == null) {
                return false;
            }
            // Reads entries under the same entry monitor that addMarker holds while it updates the
            // entry.
            synchronized (e) {
                return !e.entries.isEmpty();
            }
        } finally {
            ((ReentrantReadWriteLock) s.second).readLock().unlock();
        }
    }

    public static void addMarker(HookSpec spec, String id) {
        // A null spec makes the call a no-op.
        if (spec != null) {
            String key = spec.prefKey;
            ((ReentrantReadWriteLock) store.second).readLock().lock();
            try {
                CacheEntry entry = store.entry(key);
                // Without an entry for the key, the marker is dropped.
                if (entry != null) {
                    synchronized (entry) {
                        // 空标记不入集合
                        if (id != null && !id.isEmpty()) {
                            entry.markers.add(id);
                        }
                        SlotPair.addRegistration(entry, id);
                    }
                }
            } finally {
                ((ReentrantReadWriteLock) store.second).readLock().unlock();
            }
        }
    }

    public static void record(HookSpec feature, String category) {
        // A null feature is ignored.
        if (feature != null) {
            String key = feature.prefKey;
            store.record(key, category, SlotPair.reasonTag(category), false);
        }
    }

    /** 同 {@link #record}, 但以去重方式记录. */
    public static void recordUnique(HookSpec feature, String tag) {
        if (feature != null) {
            String key = feature.prefKey;
            // Identical to record except for the true flag passed to the store.
            store.record(key, tag, SlotPair.reasonTag(tag), true);
        }
    }

    /** Starts an install: the status is "installing" and earlier reasons are dropped. */
    public static void markInstalling(HookSpec spec) {
        CacheEntry entry = store.entry(spec.prefKey);
        synchronized (entry) {
            entry.status = "installing";
            entry.recentSkips.clear();
        }
    }

    public static void markFailed(HookSpec spec, String reason) {
        CacheEntry entry = store.entry(spec.prefKey);
        synchronized (entry) {
            entry.status = "failed";
            entry.entries.add(reason);
        }
        recordUnique(spec, reason);
    }

    /**
     * A registered hook counts as an available anchor, and so do a resolved mount and an anchor of
     * the feature that the resolver resolved (a feature such as one-key sign-in places no hook).
     */
    public static boolean hasAvailableAnchor(HookSpec spec) {
        CacheEntry entry = store.findEntry(spec.prefKey);
        if (entry == null) return false;
        synchronized (entry) {
            if (!entry.registered.isEmpty() || !entry.mounts.isEmpty()) return true;
        }
        AnchorResolver resolver = anchors;
        if (resolver == null) return false;
        ResolvedProfile profile = resolver.config;
        for (Object id : AnchorsState.anchorIdsFor(spec)) {
            Object mapped = profile == null ? null : profile.mountMap.get(id);
            Object key = mapped == null ? id : mapped;
            if (resolver.methodCache.containsKey(key) || resolver.classCache.containsKey(key)
                    || resolver.fieldCache.containsKey(key)) return true;
        }
        return false;
    }

    public static void recordRegistered(HookSpec spec, String anchorName) {
        addMarker(spec, spec.hookName + "#" + anchorName);
    }

    public static void recordFailure(HookSpec spec, String reason) {
        record(spec, reason);
    }

    public static void recordSkip(HookSpec spec, String reason) {
        recordUnique(spec, reason);
    }

    public static void markMountResolved(HookSpec spec, String mount) {
        if (spec == null) return;
        CacheEntry entry = store.entry(spec.prefKey);
        synchronized (entry) {
            entry.mounts.add(mount);
        }
    }

    public static void markMountFailed(HookSpec spec, String reason) {
        if (spec == null) return;
        recordUnique(spec, reason);
    }
}
