/* What one diagnostics report says: versions, refresh time, one row per feature, hits and crashes. */
package report;

import android.os.Build;

import java.util.List;

public final class DiagnosticsReport {
    public final String appName;
    public final String moduleVersion;
    public final String systemVersion = Build.VERSION.RELEASE;
    public final int apiLevel;
    public final String frameworkVersion;
    public final String targetVersion;
    public final String refreshTime;
    public final List<ReportRow> features;
    public final List<HitRow> hits;
    public final String crashText;

    public DiagnosticsReport(String appName, String moduleVersion, int apiLevel, String frameworkVersion,
            String targetVersion, String refreshTime, List<ReportRow> features, List<HitRow> hits, String crashText) {
        this.appName = appName;
        this.moduleVersion = moduleVersion;
        this.apiLevel = apiLevel;
        this.frameworkVersion = frameworkVersion;
        this.targetVersion = targetVersion;
        this.refreshTime = refreshTime;
        this.features = features;
        this.hits = hits;
        this.crashText = crashText;
    }
}
