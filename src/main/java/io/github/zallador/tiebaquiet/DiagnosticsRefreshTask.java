/*
 * Runnable that holds the diagnostics fragment, a context, a key and a summary string, the
 * activity, an index and the preference screen. When run, it passes them unchanged to
 * DiagnosticsFragment.startSnapshotLoad. Every field is final, so running the task again starts
 * the same load with the same values.
 */
package io.github.zallador.tiebaquiet;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceScreen;

/** Passes captured state to {@link DiagnosticsFragment#startSnapshotLoad}. */
public final class DiagnosticsRefreshTask implements Runnable {
    public final DiagnosticsFragment fragment;
    public final Context context;
    public final String key;
    public final String summary;
    public final Activity activity;
    public final int index;
    public final PreferenceScreen screen;

    public DiagnosticsRefreshTask(DiagnosticsFragment fragment, Context context, String key, String summary, FragmentActivity activity, int index, PreferenceScreen screen) {
        this.fragment = fragment;
        this.context = context;
        this.key = key;
        this.summary = summary;
        this.activity = activity;
        this.index = index;
        this.screen = screen;
    }

    @Override
    public final void run() {
        DiagnosticsFragment.startSnapshotLoad(fragment, context, key, summary, activity, index, screen);
    }
}
