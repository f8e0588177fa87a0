/*
 * Two-slot holder shared by several callers, told apart by the constructor they use:
 * - q_2(int): the feature store; b maps each feature key to its CacheEntry, c is the lock.
 * - q_2(SharedPreferences, int, Supplier): a config group; b is the group, c opens it again.
 * - q_2(String[], int, String[]): parallel key and value arrays.
 * - q_2(Map, Set): a default layout (key to value) and the keys to remove.
 * - a card's background (b) and the card (c), whose shadow padding F sets.
 * - v(module): the module's two remote preference groups, "config" (b) and "features" (c).
 */
package androidx.emoji2.text;

import android.content.SharedPreferences;

import io.github.libxposed.api.XposedModule;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import util.CacheEntry;

public final class q_2 {
    public final int a;
    public final Object b;
    public final Object c;

    public q_2(int kind) {
        this.a = kind;
        this.b = new ConcurrentHashMap<String, CacheEntry>();
        this.c = new ReentrantReadWriteLock();
    }

    public q_2(SharedPreferences group, int kind, Supplier<?> reopen) {
        this.a = kind;
        this.b = group;
        this.c = reopen;
    }

    public q_2(String[] keys, int kind, String[] values) {
        this.a = kind;
        this.b = keys;
        this.c = values;
    }

    public q_2(Map<String, Object> defaults, Set<String> removed) {
        this.a = 0;
        this.b = defaults;
        this.c = removed;
    }

    private q_2(Object first, Object second) {
        this.a = 1;
        this.b = first;
        this.c = second;
    }

    /** The module's "config" and legacy "features" groups; a group that can't be had is null. */
    public static q_2 v(XposedModule module) {
        return new q_2(open(module, "config"), open(module, "features"));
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
        return (Map<String, CacheEntry>) b;
    }

    /** The feature's entry, made on first use. */
    public CacheEntry G(String key) {
        return entries().computeIfAbsent(key, k -> new CacheEntry());
    }

    /** The feature's entry, or null when nothing was recorded for it. */
    public CacheEntry o(String key) {
        return entries().get(key);
    }

    /** The anchors whose hooks registered for the feature. */
    public Set<String> u(String key) {
        CacheEntry entry = o(key);
        if (entry == null) return Collections.emptySet();
        synchronized (entry) {
            return new LinkedHashSet<>(entry.registered);
        }
    }

    /** Records a reason as written (the tag names its source); a unique record is kept once. */
    public void w(String key, String reason, String tag, boolean unique) {
        CacheEntry entry = G(key);
        synchronized (entry) {
            if (unique && entry.recentSkips.contains(reason)) return;
            entry.recentSkips.add(reason);
            if (unique) entry.flaggedSkips.add(reason);
        }
    }

    /** A marker ("feature#anchor", or a part such as "sign_receiver") counts as a registration. */
    public static void l(CacheEntry entry, String id) {
        if (id == null || id.isEmpty()) return;
        int hash = id.indexOf('#');
        entry.registered.add(hash < 0 ? id : id.substring(hash + 1));
    }

    /** The tag of a reason: its first word ("锚点缺失 x" gives "锚点缺失"). */
    public static String x(String reason) {
        if (reason == null) return null;
        int space = reason.indexOf(' ');
        return space < 0 ? reason : reason.substring(0, space);
    }

    /** The config value of a key as a Boolean, or null when unset or not a Boolean. */
    public Boolean q(String key) {
        SharedPreferences group = (SharedPreferences) b;
        if (group == null || !group.contains(key)) return null;
        Object value = group.getAll().get(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /** Sets the card's shadow padding on its four sides. */
    public void F(int left, int top, int right, int bottom) {
        ((cardview.CardHost) c).setShadowPadding(left, top, right, bottom);
    }
}
