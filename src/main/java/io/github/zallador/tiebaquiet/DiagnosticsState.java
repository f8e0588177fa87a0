/* One diagnostics snapshot, loaded off the UI thread and rendered whole. */
package io.github.zallador.tiebaquiet;

import app.anchors.AnchorsState;

import java.util.List;
import java.util.Map;

public final class DiagnosticsState {
    public final long refreshedAtMs;
    public final String moduleVersion;
    public final String frameworkVersion;
    public final String targetVersion;
    public final String targetVersionName;
    public final long targetVersionCode;
    public final AnchorsState anchors;
    public final Map<String, HookStatus> statuses;
    public final boolean anyReported;
    public final List<String> crashes;

    public DiagnosticsState(long refreshedAtMs, String moduleVersion, String frameworkVersion, String targetVersion,
            String targetVersionName, long targetVersionCode, AnchorsState anchors, Map<String, HookStatus> statuses,
            boolean anyReported, List<String> crashes) {
        this.refreshedAtMs = refreshedAtMs;
        this.moduleVersion = moduleVersion;
        this.frameworkVersion = frameworkVersion;
        this.targetVersion = targetVersion;
        this.targetVersionName = targetVersionName;
        this.targetVersionCode = targetVersionCode;
        this.anchors = anchors;
        this.statuses = statuses;
        this.anyReported = anyReported;
        this.crashes = crashes;
    }
}
