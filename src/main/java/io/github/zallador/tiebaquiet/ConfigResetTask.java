package io.github.zallador.tiebaquiet;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.function.Consumer;

/** 将两组配置重置为默认值并读回校验，结果交给 ConfigStore.postResetCallback。 */
public final class ConfigResetTask implements Runnable {
    public final ConfigStore store;
    public final SharedPreferences prefs;
    public final SharedPreferences legacyPrefs;
    public final Consumer<Boolean> target;

    public ConfigResetTask(ConfigStore store, SharedPreferences prefs, SharedPreferences legacyPrefs, Consumer<Boolean> target) {
        this.store = store;
        this.prefs = prefs;
        this.legacyPrefs = legacyPrefs;
        this.target = target;
    }

    @Override
    public void run() {
        scheduler.PrefsFactory current = store.prefsFactory;

        boolean applied = false;
        // Any break out of this block leaves applied false. Only reaching the end with both
        // resetPrefs calls true sets it.
        reset: {
            try {
                SharedPreferences.Editor clearAndDefault = prefs.edit();
                for (HookSpec spec : FeatureCatalog.features) {
                    // Every feature's default is written explicitly, together with config_version
                    // 1, in a single commit.
                    clearAndDefault.putBoolean(spec.prefKey, spec.defaultEnabled);
                }
                clearAndDefault.putInt("config_version", 1);
                if (!clearAndDefault.commit()) {
                    break reset;
                }
            } catch (Throwable error) {
                Log.w("TiebaQuiet", "reset commit failed (new group)", error);
                break reset;
            }
            if (legacyPrefs != null) {
                try {
                    SharedPreferences.Editor lc = legacyPrefs.edit();
                    // Removes every key present in the legacy group. With a null legacy group,
                    // this step and its check are both skipped.
                    for (String k : legacyPrefs.getAll().keySet()) {
                        lc.remove(k);
                    }
                    if (!lc.commit()) {
                        break reset;
                    }
                } catch (Throwable error) {
                    Log.w("TiebaQuiet", "reset commit failed (legacy group)", error);
                    break reset;
                }
            }
            SharedPreferences legacyReadback = null;
            SharedPreferences newReadback;
            // Read-back is attempted only when the store has a PrefStore. A throwing readback
            // counts as unavailable.
            if (current != null) {
                try {
                    newReadback = current.openPreferences("config");
                } catch (Throwable ignored) {
                    newReadback = null;
                }
            } else {
                newReadback = null;
            }
            if (current != null) {
                try {
                    legacyReadback = current.openPreferences("features");
                } catch (Throwable ignored) {
                }
            }
            if (newReadback != null) {
                try {
                    // A missing version reads as -1 and fails the check.
                    if (newReadback.getInt("config_version", -1) != 1) {
                        break reset;
                    }
                    for (HookSpec spec : FeatureCatalog.features) {
                        String pk = spec.prefKey;
                        boolean want = spec.defaultEnabled;
                        // contains plus the default !want make a missing key fail. Example: a
                        // default of true with a stored false fails. A non-boolean value throws
                        // and is caught below as a failure.
                        if (newReadback.contains(pk) && newReadback.getBoolean(spec.prefKey, !want) == want) {
                            continue;
                        }
                        break reset;
                    }
                } catch (Throwable readbackError) {
                    Log.w("TiebaQuiet", "reset read-back failed", readbackError);
                    break reset;
                }
            } else {
                // An unavailable read-back skips verification but does not fail the reset.
                Log.w("TiebaQuiet", "reset verification skipped: config group unavailable");
            }
            if (legacyReadback != null) {
                try {
                    if (!legacyReadback.getAll().isEmpty()) {
                        Log.w("TiebaQuiet", "reset legacy group still has keys: "
                                + legacyReadback.getAll().keySet());
                        break reset;
                    }
                } catch (Throwable readbackError) {
                    Log.w("TiebaQuiet", "reset legacy read-back failed", readbackError);
                    break reset;
                }
            } else if (legacyPrefs != null) {
                Log.w("TiebaQuiet", "reset verification skipped: legacy group unavailable");
            }
            // Both local resets run even when the first returns false.
            boolean verifyLegacyOk = ConfigStore.resetPrefs(store.configPrefs, "config");
            boolean verifyFeaturesOk = ConfigStore.resetPrefs(store.featuresPrefs, "features");
            if (verifyLegacyOk && verifyFeaturesOk) {
                applied = true;
            }
        }

        if (!applied) {
            Log.w("TiebaQuiet", "config reset failed");
        }

        // postResetCallback receives the outcome whether the reset succeeded or not.
        store.postResetCallback(target, applied);
    }
}
