/*
 * Routes b(preference) to one of three DiagnosticsFragment handlers chosen by selector: 0 to
 * rebuild, 1 to copy, and any other value to export. The handler's boolean is returned unchanged.
 */
package io.github.zallador.tiebaquiet;

import androidx.preference.Preference;

public final class DiagnosticsPreferenceListener implements androidx.preference.n {
    public final int selector;
    public final DiagnosticsFragment fragment;

    public DiagnosticsPreferenceListener(DiagnosticsFragment fragment, int selector) {
        this.selector = selector;
        this.fragment = fragment;
    }

    @Override
    public final boolean b(Preference preference) {
        return switch (selector) {
            case 0 -> DiagnosticsFragment.onRebuildClick(fragment, preference);
            case 1 -> DiagnosticsFragment.onCopyClick(fragment, preference);
            default -> DiagnosticsFragment.onExportClick(fragment, preference);
        };
    }
}
