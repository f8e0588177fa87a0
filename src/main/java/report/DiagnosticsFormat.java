/* The fixed texts and line patterns that copy and export build the diagnostics report with. */
package report;

import format.FormatDraft;

public final class DiagnosticsFormat {
    public final String sectionFeatures;
    public final String sectionHits;
    public final String sectionCrashes;
    public final String emptyMessage;
    public final String crashHeader;
    public final String featureLine;
    public final String hitLine;
    public final String exportHeader;
    public final boolean compactEnabled;
    public final String exportSystem;
    public final String exportFramework;
    public final String exportTarget;

    public DiagnosticsFormat(FormatDraft draft) {
        sectionFeatures = draft.sectionFeatures;
        sectionHits = draft.sectionHits;
        sectionCrashes = draft.sectionCrashes;
        emptyMessage = draft.emptyMessage;
        crashHeader = draft.crashHeader;
        featureLine = draft.featureLine;
        hitLine = draft.hitLine;
        exportHeader = draft.exportHeader;
        compactEnabled = draft.compactEnabled;
        exportSystem = draft.exportSystem;
        exportFramework = draft.exportFramework;
        exportTarget = draft.exportTarget;
    }
}
