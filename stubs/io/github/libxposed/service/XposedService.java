/*
 * Stand-in for the Xposed framework's service as the module app sees it: its scope, the target
 * processes running with the module, and remote preference groups that the module side reads.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XposedService {

    private static final Map<String, MapPreferences> GROUPS = new ConcurrentHashMap<>();
    /** Set when the framework refuses remote writes, as it does when its service goes away mid-write. */
    public static volatile boolean writesRefused;

    public final List<String> scope = new CopyOnWriteArrayList<>();
    public final List<HookedTarget> runningTargets = new CopyOnWriteArrayList<>();

    /** The service API version; the app ignores a placeholder binder below 102. */
    public int apiVersion = 102;

    public int getApiVersion() {
        return apiVersion;
    }

    public List<String> getScope() {
        return new ArrayList<>(scope);
    }

    public List<HookedTarget> getRunningTargets() {
        return new ArrayList<>(runningTargets);
    }

    public SharedPreferences getRemotePreferences(String group) {
        return remotePreferences(group);
    }

    /** The group shared by the app's service side and the module side. */
    public static SharedPreferences remotePreferences(String group) {
        return GROUPS.computeIfAbsent(group, g -> new MapPreferences());
    }

    /** Empties every group, as a fresh install of the framework would. */
    public static void clearRemotePreferences() {
        GROUPS.clear();
    }

    static final class MapPreferences implements SharedPreferences {
        private final Map<String, Object> values = new ConcurrentHashMap<>();
        private final List<OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArrayList<>();

        @Override public Map<String, ?> getAll() { return new HashMap<>(values); }
        @Override public String getString(String k, String d) { return (String) values.getOrDefault(k, d); }
        @SuppressWarnings("unchecked")
        @Override public Set<String> getStringSet(String k, Set<String> d) { return (Set<String>) values.getOrDefault(k, d); }
        @Override public int getInt(String k, int d) { return (Integer) values.getOrDefault(k, d); }
        @Override public long getLong(String k, long d) { return (Long) values.getOrDefault(k, d); }
        @Override public float getFloat(String k, float d) { return (Float) values.getOrDefault(k, d); }
        @Override public boolean getBoolean(String k, boolean d) { return (Boolean) values.getOrDefault(k, d); }
        @Override public boolean contains(String k) { return values.containsKey(k); }
        @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { listeners.add(l); }
        @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { listeners.remove(l); }

        @Override public Editor edit() {
            return new Editor() {
                private final Map<String, Object> puts = new HashMap<>();
                private boolean clear;

                @Override public Editor putString(String k, String v) { puts.put(k, v); return this; }
                @Override public Editor putStringSet(String k, Set<String> v) { puts.put(k, v); return this; }
                @Override public Editor putInt(String k, int v) { puts.put(k, v); return this; }
                @Override public Editor putLong(String k, long v) { puts.put(k, v); return this; }
                @Override public Editor putFloat(String k, float v) { puts.put(k, v); return this; }
                @Override public Editor putBoolean(String k, boolean v) { puts.put(k, v); return this; }
                @Override public Editor remove(String k) { puts.put(k, this); return this; }
                @Override public Editor clear() { clear = true; return this; }

                @Override public boolean commit() {
                    if (writesRefused) return false;
                    if (clear) values.clear();
                    for (Map.Entry<String, Object> e : puts.entrySet()) {
                        if (e.getValue() == this || e.getValue() == null) values.remove(e.getKey());
                        else values.put(e.getKey(), e.getValue());
                        for (OnSharedPreferenceChangeListener l : listeners) {
                            l.onSharedPreferenceChanged(MapPreferences.this, e.getKey());
                        }
                    }
                    return true;
                }

                @Override public void apply() { commit(); }
            };
        }
    }
}
