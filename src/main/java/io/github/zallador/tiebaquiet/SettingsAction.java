package io.github.zallador.tiebaquiet;

import android.app.Activity;
import android.content.Context;

/**
 * kind is fixed by which constructor is used. Activity is also a Context, so the overload is
 * picked by where the long and int stand, not by the object types.
 */
public final class SettingsAction implements Runnable {
    public final int kind;
    public final SettingsFragment owner;
    public final Activity activity;
    public final Context context;
    public final long timestamp;
    public final int index;

    public SettingsAction(SettingsFragment owner, Context context, long timestamp, Activity activity, int index) {
        this.kind = 0;
        this.owner = owner;
        this.context = context;
        this.timestamp = timestamp;
        this.activity = activity;
        this.index = index;
    }

    /**
     * For kind 1, index carries the consecutive failure count.
     */
    public SettingsAction(SettingsFragment owner, Context context, Activity activity, int consecutiveFailures, long timestamp) {
        this.kind = 1;
        this.owner = owner;
        this.context = context;
        this.activity = activity;
        this.index = consecutiveFailures;
        this.timestamp = timestamp;
    }

    /**
     * Kind 2 takes the activity before the context, unlike kind 0.
     */
    public SettingsAction(SettingsFragment owner, Activity activity, Context context, long timestamp, int index) {
        this.kind = 2;
        this.owner = owner;
        this.activity = activity;
        this.context = context;
        this.timestamp = timestamp;
        this.index = index;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                SettingsFragment.runPollSignTarget(owner, activity, context, timestamp, index);
                break;
            case 1:
                SettingsFragment.runLaunchTarget(owner, activity, context, timestamp, index);
                break;
            // Any kind other than 0 and 1 runs the step poll.
            default:
                SettingsFragment.runPollSignTargetStep(owner, activity, context, timestamp, index);
                break;
        }
    }
}
