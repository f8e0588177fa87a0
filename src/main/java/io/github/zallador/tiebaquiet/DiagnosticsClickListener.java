package io.github.zallador.tiebaquiet;

import androidx.preference.Preference;

/**
 * kind 0 rebuilds, 1 copies, any other value exports; the result is returned as the click result.
 */
public final class DiagnosticsClickListener implements androidx.preference.n {
    public final int kind;
    public final DiagnosticsFragment owner;

    public DiagnosticsClickListener(DiagnosticsFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean b(Preference p) {
        switch (kind) {
            case 0:
                return DiagnosticsFragment.bridgeRebuildClick(owner, p);
            case 1:
                return DiagnosticsFragment.bridgeCopyClick(owner, p);
            default:
                return DiagnosticsFragment.bridgeExportClick(owner, p);
        }
    }
}
