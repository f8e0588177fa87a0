/*
 * Two-slot holder shared by several callers, told apart by the constructor they use:
 * - SlotPair(int): the feature store; first maps each feature key to its CacheEntry, second is
 *   the lock.
 * - SlotPair(SharedPreferences, int, Supplier): a config group; first is the group, second opens
 *   it again.
 * - SlotPair(String[], int, String[]): parallel key and value arrays.
 * - SlotPair(Map, Set): a default layout (key to value) and the keys to remove.
 * - a card's background (first) and the card (second), whose shadow padding setShadowPadding sets.
 * - openGroups(module): the module's two remote preference groups, "config" (first) and "features"
 *   (second).
 */
package util;

import android.content.SharedPreferences;

import io.github.libxposed.api.XposedModule;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

public final class SlotPair {
    public final int kind;
    public final Object first;
    public final Object second;

    public SlotPair(int kind) {
        this.kind = kind;
        this.first = new ConcurrentHashMap<String, CacheEntry>();
        this.second = new ReentrantReadWriteLock();
    }

    public SlotPair(SharedPreferences group, int kind, Supplier<?> reopen) {
        this.kind = kind;
        this.first = group;
        this.second = reopen;
    }

    public SlotPair(String[] keys, int kind, String[] values) {
        this.kind = kind;
        this.first = keys;
        this.second = values;
    }

    public SlotPair(Map<String, Object> defaults, Set<String> removed) {
        this.kind = 0;
        this.first = defaults;
        this.second = removed;
    }

    private SlotPair(Object first, Object second) {
        this.kind = 1;
        this.first = first;
        this.second = second;
    }

    /** The module's "config" and legacy "features" groups; a group that can't be had is null. */
    public static SlotPair openGroups(XposedModule module) {
        return new SlotPair(open(module, "config"), open(module, "features"));
    }

    private static SharedPreferences open(XposedModule module, String group) {
        try {
            return module.getRemotePreferences(group);
        } catch (Throwable t) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, CacheEntry> entries() {
        return (Map<String, CacheEntry>) first;
    }

    /** The feature's entry, made on first use. */
    public CacheEntry entry(String key) {
        return entries().computeIfAbsent(key, k -> new CacheEntry());
    }

    /** The feature's entry, or null when nothing was recorded for it. */
    public CacheEntry findEntry(String key) {
        return entries().get(key);
    }

    /** The anchors whose hooks registered for the feature. */
    public Set<String> registeredAnchors(String key) {
        CacheEntry entry = findEntry(key);
        if (entry == null) return Collections.emptySet();
        synchronized (entry) {
            return new LinkedHashSet<>(entry.registered);
        }
    }

    /** Records a reason as written (the tag names its source); a unique record is kept once. */
    public void record(String key, String reason, String tag, boolean unique) {
        CacheEntry entry = entry(key);
        synchronized (entry) {
            if (unique && entry.recentSkips.contains(reason)) return;
            entry.recentSkips.add(reason);
            if (unique) entry.flaggedSkips.add(reason);
        }
    }

    /** A marker ("feature#anchor", or a part such as "sign_receiver") counts as a registration. */
    public static void addRegistration(CacheEntry entry, String id) {
        if (id == null || id.isEmpty()) return;
        int hash = id.indexOf('#');
        entry.registered.add(hash < 0 ? id : id.substring(hash + 1));
    }

    /** The tag of a reason: its first word ("锚点缺失 x" gives "锚点缺失"). */
    public static String reasonTag(String reason) {
        if (reason == null) return null;
        int space = reason.indexOf(' ');
        return space < 0 ? reason : reason.substring(0, space);
    }

    /** The config value of a key as a Boolean, or null when unset or not a Boolean. */
    public Boolean configBoolean(String key) {
        SharedPreferences group = (SharedPreferences) first;
        if (group == null || !group.contains(key)) return null;
        Object value = group.getAll().get(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /** Sets the card's shadow padding on its four sides. */
    public void setShadowPadding(int left, int top, int right, int bottom) {
        ((cardview.CardHost) second).setShadowPadding(left, top, right, bottom);
    }
}
