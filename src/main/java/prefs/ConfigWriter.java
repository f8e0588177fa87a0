/*
 * Writes flags into the config group that a SlotPair config cache holds (first: the group,
 * second: a supplier that opens it again). write answers 1 saved, 2 rejected because no remote
 * group can be had, 3 failed.
 */
package prefs;

import android.content.SharedPreferences;

import java.util.function.Supplier;

import util.SlotPair;

public final class ConfigWriter {
    public final SlotPair cache;

    public ConfigWriter(SlotPair cache) {
        this.cache = cache;
    }

    public int write(String key, Object value) {
        checkKey(key);
        if (cache == null) return 2;
        SharedPreferences group = (SharedPreferences) cache.first;
        if (group == null) group = (SharedPreferences) ((Supplier<?>) cache.second).get();
        if (group == null) return 2;
        SharedPreferences.Editor editor = group.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putInt(key, (Integer) value);
        }
        return editor.commit() ? 1 : 3;
    }

    /** A config key must be non-empty. */
    public static void checkKey(String key) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("empty config key");
    }
}
