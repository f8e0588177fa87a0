/*
 * Runnable that captures a settings fragment's refresh inputs when it is built: an enabled flag,
 * the config store, a context, the activity, an index, a service and a timestamp. When run, it
 * forwards exactly those captured values to SettingsFragment.invokeRefresh, so later changes to
 * the caller's variables are not seen.
 */
package io.github.zallador.tiebaquiet;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import io.github.libxposed.service.XposedService;

/** Passes captured state to {@link SettingsFragment#invokeRefresh}. */
public final class SettingsRefreshTask implements Runnable {
    public final SettingsFragment fragment;
    public final boolean enabled;
    public final ConfigStore config;
    public final Context context;
    public final Activity activity;
    public final int index;
    /**
     * This is the service captured at construction; XposedServiceState.serviceRef may hold a
     * different one by the time run executes.
     */
    public final XposedService service;
    public final long timestamp;

    public SettingsRefreshTask(SettingsFragment fragment, boolean enabled, ConfigStore config, Context context, FragmentActivity activity, int index, XposedService service, long timestamp) {
        this.fragment = fragment;
        this.enabled = enabled;
        this.config = config;
        this.context = context;
        this.activity = activity;
        this.index = index;
        this.service = service;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        final var service = this.service;
        final var timestamp = this.timestamp;
        SettingsFragment.invokeRefresh(fragment, enabled, config, context, activity, index, service, timestamp);
    }
}
