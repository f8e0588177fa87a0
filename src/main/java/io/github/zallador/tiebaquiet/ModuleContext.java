package io.github.zallador.tiebaquiet;

import android.content.SharedPreferences;

import app.anchor.AnchorResolver;

/**
 * State handed to feature installers: the hosting module, a resolver and two SharedPreferences handles.
 */
public final class ModuleContext {
    public final TiebaQuietModule module;
    public final AnchorResolver settings;
    public final SharedPreferences prefs;
    public final SharedPreferences defaultPrefs;

    /**
     * The four references are stored as given, with no null checks. Every installer handed this
     * context shares the same instances.
     */
    public ModuleContext(TiebaQuietModule module, AnchorResolver settings,
                         SharedPreferences prefs, SharedPreferences defaultPrefs) {
        this.module = module;
        this.settings = settings;
        this.prefs = prefs;
        this.defaultPrefs = defaultPrefs;
    }
}
