/*
 * Runnable that carries a fragment, an index, an activity and two untyped arguments. On run it
 * forwards them to one of three static fragment callbacks chosen by selector. Each case casts
 * fragment, arg1 and arg2 to the types its callback expects, so the selector given to the general
 * constructor must match the objects passed, or run throws ClassCastException.
 */
package io.github.zallador.tiebaquiet;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceScreen;

/** Passes captured state to one of the fragments' callbacks, chosen by selector. */
public final class UiActionTask implements Runnable {
    public final int selector;
    public final androidx.preference.w_2 fragment;
    public final int index;
    public final Activity activity;
    public final Object arg1;
    public final Object arg2;

    public UiActionTask(androidx.preference.w_2 fragment, int index, Activity activity, Object arg1, Object arg2, int selector) {
        this.selector = selector;
        this.fragment = fragment;
        this.index = index;
        this.activity = activity;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0 -> DiagnosticsFragment.applyBindingSnapshot((DiagnosticsFragment) fragment, index, activity, (DiagnosticsState) arg1, (PreferenceScreen) arg2);
            case 1 -> SettingsFragment.applySignSwitchSnapshot((SettingsFragment) fragment, (ConfigStore) arg1, activity, index, (Context) arg2);
            // Any selector other than 0 or 1 lands here, including negative values.
            default -> SettingsFragment.applySignFinalState((SettingsFragment) fragment, index, activity, (Boolean) arg1, (Context) arg2);
        }
    }

    /**
     * Fixes selector to 1 and stores the config in arg1 and the context in arg2, the positions
     * where applySignSwitchSnapshot reads them.
     */
    public UiActionTask(SettingsFragment fragment, ConfigStore config, FragmentActivity activity, int index, Context context) {
        this.selector = 1;
        this.fragment = fragment;
        this.arg1 = config;
        this.activity = activity;
        this.index = index;
        this.arg2 = context;
    }

}
