/*
 * Opens the config and legacy features preference groups through a PrefsFactory and wraps the
 * config group for cached reads and writes. While holding LOCK, the constructor copies legacy
 * boolean flags into the config group. readFlag reads from the config group first, then from the
 * legacy group, then falls back to the caller's default. ConfigWriteTask writes through
 * configWriter under the same LOCK and posts its results to callbackExecutor. buildMigrationSchema
 * separately lists every catalog key with its default, plus the migration marker.
 */
package io.github.zallador.tiebaquiet;

import android.content.SharedPreferences;
import android.util.Log;

import executor.CallbackExecutor;
import prefs.ConfigWriter;
import scheduler.PrefsFactory;
import util.SlotPair;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Feature flags kept in the LibXposed preference group "config". The legacy "features" group is
 * still read as a fallback and is imported into "config" once, when the store is constructed.
 */
public final class ConfigStore {
    public static final String LOG_TAG = "TiebaQuiet";

    public static final String CONFIG_GROUP = "config";
    private static final String LEGACY_FEATURE_GROUP = "features";

    /** Written to the config group once every legacy flag has been migrated. */
    public static final String MIGRATION_MARKER_KEY = "config_migration_v1";

    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    public static final ExecutorService WRITER_EXECUTOR =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    public static final CallbackExecutor DEFAULT_CALLBACK_EXECUTOR = new CallbackExecutor(1);

    public final PrefsFactory prefsFactory;
    public final SharedPreferences configPrefs;
    /**
     * The constructor sets these to the shared static executors, so every store instance uses the
     * same writer thread and the same callback executor.
     */
    public final Executor ioExecutor;
    public final Executor callbackExecutor;
    /** Cache over the config group; null if that group could not be opened. */
    public final SlotPair configCache;
    /** Writes to the config group; a result of 1 means the value was saved. */
    public final ConfigWriter configWriter;
    /** Legacy features group; null if it could not be opened. */
    public final SharedPreferences featuresPrefs;
    /** Guards config writes and the migration. */
    public static final Object LOCK = new Object();

    public ConfigStore() {
        PrefsFactory prefsFactory = new PrefsFactory(5);
        PrefsFactory cacheFactory = new PrefsFactory(6);
        Executor writer = WRITER_EXECUTOR;
        Executor callback = DEFAULT_CALLBACK_EXECUTOR;
        // Each group is opened separately and left null on failure, so a missing legacy group does
        // not stop the config group from working.
        SharedPreferences config = null;
        try {
            config = prefsFactory.openPreferences(CONFIG_GROUP);
        } catch (Throwable ignored) {
        }
        SharedPreferences legacy = null;
        try {
            legacy = prefsFactory.openPreferences(LEGACY_FEATURE_GROUP);
        } catch (Throwable ignored) {
        }
        this.prefsFactory = prefsFactory;
        this.configPrefs = config;
        this.featuresPrefs = legacy;
        this.ioExecutor = writer;
        this.callbackExecutor = callback;
        // Without the config group there is no cache; readFlag then uses only legacy and default
        // values, and the migration below is skipped.
        this.configCache = configPrefs != null ? new SlotPair(configPrefs, 15, new ConfigSupplier(cacheFactory)) : null;
        this.configWriter = new ConfigWriter(configCache);
        // One-time migration of legacy flags into the config group. Keys that already have a
        // value in the config group are left alone; the marker is written only when every key
        // succeeded, so a failed run is retried the next time the store is created.
        if (configCache != null && featuresPrefs != null) {
            // Holding LOCK stops a ConfigWriteTask from writing while the migration checks and
            // fills keys.
            synchronized (LOCK) {
                int configVersion;
                try {
                    SharedPreferences configSource = (SharedPreferences) configCache.first;
                    Integer storedVersion;
                    try {
                        // A missing key or a non-int value both count as version 1. For example, a
                        // stored 2 skips the migration, while a stored 0 or 1 runs it.
                        if (configSource.contains("config_version")) {
                            storedVersion = configSource.getInt("config_version", 0);
                        } else {
                            storedVersion = null;
                        }
                    } catch (ClassCastException typeMismatch) {
                        storedVersion = null;
                    }
                    configVersion = storedVersion != null ? storedVersion : 1;
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "config migration version read failed", e);
                    // This return leaves the constructor with every field already set, so the
                    // store still works and the migration is tried again the next time a store is
                    // created.
                    return;
                }
                // A layout newer than v1 was written by a newer version; leave it untouched.
                if (configVersion > 1) {
                    Log.w(LOG_TAG, "config migration skipped: config_version v" + configVersion
                            + " newer than v1");
                } else {
                    boolean marked;
                    try {
                        // Only a stored Boolean true counts as migrated; null or false lets the
                        // migration run.
                        marked = Boolean.TRUE.equals(configCache.configBoolean(MIGRATION_MARKER_KEY));
                    } catch (Throwable e) {
                        Log.w(LOG_TAG, "config migration marker read failed", e);
                        return;
                    }
                    if (!marked) {
                        boolean allDelivered = true;
                        for (HookSpec feature : FeatureCatalog.features) {
                            try {
                                // This continue skips the allDelivered = false at the end of the
                                // loop body, so a key already present still counts as delivered.
                                if (configCache.configBoolean(feature.prefKey) != null) {
                                    continue;
                                }
                                Boolean legacyValue;
                                try {
                                    SharedPreferences features = featuresPrefs;
                                    String key = feature.prefKey;
                                    // A key missing from the legacy group has nothing to copy and
                                    // also counts as delivered.
                                    if (features == null || !features.contains(key)) {
                                        legacyValue = null;
                                    } else {
                                        legacyValue = features.getBoolean(key, false);
                                    }
                                    if (legacyValue == null) {
                                        continue;
                                    }
                                } catch (ClassCastException typeMismatch) {
                                    Log.w(LOG_TAG, "config migration skipped non-boolean legacy key: "
                                            + feature.prefKey, typeMismatch);
                                    continue;
                                }
                                // Only code 1 (logged as SAVED) moves on; any other code is logged
                                // and then clears allDelivered.
                                int written = configWriter.write(feature.prefKey, legacyValue);
                                if (written == 1) {
                                    continue;
                                }
                                Log.w(LOG_TAG, "config migration failed: " + feature.prefKey
                                        + " -> " + curMigrationWriteStatus(written));
                            } catch (Throwable e) {
                                Log.w(LOG_TAG, "config migration failed: " + feature.prefKey, e);
                            }
                            allDelivered = false;
                        }
                        if (allDelivered) {
                            try {
                                // The marker's write result is not checked; if it does not save,
                                // the next store creation walks the catalog again and skips keys
                                // that are now present.
                                configWriter.write(MIGRATION_MARKER_KEY, true);
                            } catch (Throwable markerFailure) {
                                Log.w(LOG_TAG, "config migration marker write failed", markerFailure);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the default layout: every catalog key mapped to its defaultEnabled value in catalog
     * order, then the migration marker mapped to true. Each key first passes
     * ConfigWriter.checkKey. The removal set stays empty, so a catalog key listed twice keeps its
     * first position and takes the later default.
     */
    public static SlotPair buildMigrationSchema() {
        LinkedHashMap<String, Object> defaults = new LinkedHashMap<>();
        LinkedHashSet<String> removed = new LinkedHashSet<>();
        for (HookSpec feature : FeatureCatalog.features) {
            String key = feature.prefKey;
            boolean defaultEnabled = feature.defaultEnabled;
            ConfigWriter.checkKey(key);
            if (removed.contains(key)) {
                throw new IllegalArgumentException("key already scheduled for removal: ".concat(key));
            }
            defaults.put(key, defaultEnabled);
        }
        ConfigWriter.checkKey(MIGRATION_MARKER_KEY);
        if (removed.contains(MIGRATION_MARKER_KEY)) {
            throw new IllegalArgumentException("key already scheduled for removal: ".concat(MIGRATION_MARKER_KEY));
        }
        defaults.put(MIGRATION_MARKER_KEY, Boolean.TRUE);
        return new SlotPair(defaults, removed);
    }

    /**
     * Turns a writer result code into the name used in migration logs; any code other than 1 to 3
     * prints as "null".
     */
    private static String curMigrationWriteStatus(int region) {
        return switch (region) {
            case 1 -> "SAVED";
            case 2 -> "REJECTED_NO_REMOTE";
            case 3 -> "FAILED";
            default -> "null";
        };
    }

    /**
     * Reads a flag: the config group wins, then the legacy features group, then
     * {@code defaultValue}. Read failures are logged and treated as absent.
     */
    public final boolean readFlag(String key, boolean defaultValue) {
        // Both groups are read even when the config group has a value. A failure in one group is
        // logged and treated as absent without affecting the other.
        Boolean legacy = null;
        SlotPair cache = configCache;
        Boolean config;
        if (cache != null) {
            try {
                config = cache.configBoolean(key);
            } catch (Throwable throwable) {
                Log.w(LOG_TAG, "read failed: ".concat(key), throwable);
                config = null;
            }
        } else {
            config = null;
        }
        SharedPreferences features = featuresPrefs;
        if (features != null) {
            try {
                if (features.contains(key)) {
                    legacy = features.getBoolean(key, false);
                }
            } catch (Throwable throwable) {
                Log.w(LOG_TAG, "read failed: ".concat(key), throwable);
            }
        }
        // Example: config unset, legacy false and default true gives false; a config value of true
        // wins over any legacy value.
        if (config != null) {
            defaultValue = config;
        } else if (legacy != null) {
            defaultValue = legacy;
        }
        return defaultValue;
    }

    /** After a reset: true when the store's handle on the group is absent or still readable. */
    public static boolean resetPrefs(SharedPreferences local, String group) {
        if (local == null) return true;
        try {
            local.getAll();
            return true;
        } catch (Throwable t) {
            Log.w(LOG_TAG, "reset left " + group + " unreadable", t);
            return false;
        }
    }

    /** Writes one flag on the calling (writer) thread; the outcome goes to done on the callback executor. */
    public final void writeFlag(String key, boolean value, BiConsumer<String, Boolean> done) {
        new ConfigWriteTask(this, key, value, done).run();
    }

    /** Resets both groups on the calling (writer) thread; the outcome goes to done on the callback executor. */
    public final void resetDefaults(Consumer<Boolean> done) {
        new ConfigResetTask(this, configPrefs, featuresPrefs, done).run();
    }

    /**
     * Posts a reset-result callback onto the callback executor with ResetCallbackTask as the
     * Runnable; a null executor does nothing, and a submission failure is only logged.
     */
    public final void postResetCallback(Consumer<Boolean> owner, boolean ok) {
        Executor executor = callbackExecutor;
        if (executor == null) return;
        try {
            executor.execute(new ResetCallbackTask(owner, ok));
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "post reset callback failed", throwable);
        }
    }

}
