/* The texts and line patterns of the diagnostics report, filled in before DiagnosticsFormat fixes them. */
package format;

public final class FormatDraft {
    public String sectionFeatures = "";
    public String sectionHits = "";
    public String sectionCrashes = "";
    public String emptyMessage = "";
    public String crashHeader = "";
    public String featureLine = "";
    public String hitLine = "";
    public String exportHeader = "";
    public boolean compactEnabled;
    public String exportSystem = "";
    public String exportFramework = "";
    public String exportTarget = "";

    public FormatDraft(int flags) {
        compactEnabled = flags != 0;
    }
}
