package io.github.zallador.tiebaquiet;

import android.app.Activity;
import android.content.Context;

import androidx.preference.PreferenceScreen;

/**
 * Three callbacks in one Runnable, chosen by kind. The fields are cast per kind, so constructor
 * arguments must match the kind or run throws ClassCastException.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final androidx.preference.w_2 owner;
    public final int id;
    public final Activity activity;
    public final Object value;
    public final Object context;

    public DispatchRunnable(androidx.preference.w_2 owner, int id, Activity activity, Object value, Object context, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.id = id;
        this.activity = activity;
        this.value = value;
        this.context = context;
    }

    /**
     * Fixes kind 2; value holds the ConfigStore.
     */
    public DispatchRunnable(SettingsFragment owner, ConfigStore store, androidx.fragment.app.f0_2 activity, int id, Context ctx) {
        this.kind = 2;
        this.owner = owner;
        this.value = store;
        this.activity = activity;
        this.id = id;
        this.context = ctx;
    }

    @Override
    public void run() {
        switch (kind) {
            // value must be a DiagnosticsSnapshot and context a PreferenceScreen.
            case 0:
                DiagnosticsFragment.bridgeApplySnapshot(
                        (DiagnosticsFragment) owner, id, activity,
                        (DiagnosticsSnapshot) value, (PreferenceScreen) context);
                break;
            case 1:
                SettingsFragment.runSignInSwitchResult(
                        (SettingsFragment) owner, id, activity,
                        (Boolean) value, (Context) context);
                break;
            // Every kind other than 0 and 1 takes this path.
            default:
                SettingsFragment.runReadSignInSwitch(
                        (SettingsFragment) owner, (ConfigStore) value, activity,
                        id, (Context) context);
                break;
        }
    }
}
