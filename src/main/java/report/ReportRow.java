/* One feature line of the diagnostics report. */
package report;

public final class ReportRow {
    public final String hookName;
    public final String title;
    public final String summary;

    public ReportRow(String hookName, String title, String summary) {
        this.hookName = hookName;
        this.title = title;
        this.summary = summary;
    }
}
