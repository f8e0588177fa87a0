/*
 * Routes b(preference) to one of five SettingsFragment handlers chosen by selector: 0 sign-in, 1
 * diagnostics, 2 about, 3 reset, and any other value warning. That handler's result is returned.
 * An instance also serves as the owner in ResetCallbackTask, which reads its fragment field.
 */
package io.github.zallador.tiebaquiet;

import androidx.preference.Preference;

public final class SettingsPreferenceListener implements androidx.preference.n {
    public final int selector;
    public final SettingsFragment fragment;

    public SettingsPreferenceListener(SettingsFragment fragment, int selector) {
        this.selector = selector;
        this.fragment = fragment;
    }

    @Override
    public boolean b(Preference preference) {
        return switch (selector) {
            case 0 -> SettingsFragment.onSignInClick(fragment, preference);
            case 1 -> SettingsFragment.onDiagnosticsClick(fragment, preference);
            case 2 -> SettingsFragment.onAboutClick(fragment, preference);
            case 3 -> SettingsFragment.onResetClick(fragment, preference);
            default -> SettingsFragment.onWarningClick(fragment, preference);
        };
    }
}
