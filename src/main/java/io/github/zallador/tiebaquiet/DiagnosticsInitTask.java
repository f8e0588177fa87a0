package io.github.zallador.tiebaquiet;

import android.app.Activity;
import android.content.Context;

import androidx.preference.PreferenceScreen;

/**
 * Captures the arguments so the snapshot load can be handed on as a Runnable; run forwards them
 * unchanged to bridgeLoadSnapshot.
 */
public final class DiagnosticsInitTask implements Runnable {
    public final DiagnosticsFragment owner;
    public final Context context;
    public final DiagnosticsLabels helper;
    public final Activity activity;
    public final int id;
    public final PreferenceScreen screen;

    public DiagnosticsInitTask(DiagnosticsFragment owner, Context context, DiagnosticsLabels helper,
                               androidx.fragment.app.f0_2 activity, int id, PreferenceScreen screen) {
        this.owner = owner;
        this.context = context;
        this.helper = helper;
        this.activity = activity;
        this.id = id;
        this.screen = screen;
    }

    @Override
    public void run() {
        DiagnosticsFragment.bridgeLoadSnapshot(owner, context, helper, activity, id, screen);
    }
}
