package io.github.zallador.tiebaquiet;

import androidx.preference.Preference;

/**
 * kind 0 sign-in, 1 diagnostics, 2 about, any other value reset; the handler's result becomes the
 * click result.
 */
public final class SettingsClickListener implements androidx.preference.n {
    public final int kind;
    public final SettingsFragment owner;

    public SettingsClickListener(SettingsFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean b(Preference p) {
        switch (kind) {
            case 0:
                return SettingsFragment.onSignInClicked(owner, p);
            case 1:
                return SettingsFragment.onDiagnosticsClicked(owner, p);
            case 2:
                return SettingsFragment.onAboutClicked(owner, p);
            default:
                return SettingsFragment.onResetClicked(owner, p);
        }
    }
}
