/*
 * Runnable whose constructor overload picks the SettingsFragment callback. The three constructors
 * differ only in parameter order, and each sets selector to 0, 1 or 2. run sends 0 to
 * pollSignTarget, 1 to pollSignLoop and 2 to launchTarget, always passing activity, context, time
 * and index in that order.
 */
package io.github.zallador.tiebaquiet;

import android.app.Activity;
import android.content.Context;

/** Passes captured state to one of SettingsFragment's callbacks, chosen by selector. */
public final class SettingsActionTask implements Runnable {
    public final int selector;
    public final SettingsFragment fragment;
    public final Activity activity;
    public final Context context;
    public final long time;
    public final int index;

    public SettingsActionTask(SettingsFragment fragment, Context context, long time, Activity activity, int index) {
        this.selector = 0;
        this.fragment = fragment;
        this.context = context;
        this.time = time;
        this.activity = activity;
        this.index = index;
    }

    public SettingsActionTask(SettingsFragment fragment, Activity activity, Context context, long time, int index) {
        this.selector = 1;
        this.fragment = fragment;
        this.activity = activity;
        this.context = context;
        this.time = time;
        this.index = index;
    }

    public SettingsActionTask(SettingsFragment fragment, Context context, Activity activity, int index, long time) {
        this.selector = 2;
        this.fragment = fragment;
        this.context = context;
        this.activity = activity;
        this.index = index;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0 -> SettingsFragment.pollSignTarget(fragment, activity, context, time, index);
            case 1 -> SettingsFragment.pollSignLoop(fragment, activity, context, time, index);
            // Only selector 2 reaches this branch, since the constructors set no values other than
            // 0, 1 and 2.
            default -> SettingsFragment.launchTarget(fragment, activity, context, time, index);
        }
    }
}
