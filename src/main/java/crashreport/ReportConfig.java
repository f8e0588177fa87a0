/*
 * The report channel's settings: the local socket's name, the host package that may report, the
 * back-off after a failed accept, how long a failed send waits before the next (retryDelayMs, the
 * builder's sink cooldown) and how many failures are logged.
 */
package crashreport;

public final class ReportConfig {
    public static final long[] DEFAULT_BACKOFF_MS = {1_000L, 5_000L, 30_000L};

    public final long[] acceptBackoffMs;
    public final long peerCacheTtlMs;
    public final int peerCacheMax;
    public final int logFirst;
    public final int acceptFailureLogFirst;
    public final int sinkFailureLogFirst;
    public final long retryDelayMs;
    public final long logIntervalMs;
    public final String socketName;
    public final String targetPackage;
    public final String logTag;

    public ReportConfig(ReportConfigBuilder builder) {
        acceptBackoffMs = builder.acceptBackoffMs;
        peerCacheTtlMs = builder.peerCacheTtlMs;
        peerCacheMax = builder.peerCacheMax;
        logFirst = builder.logFirst;
        acceptFailureLogFirst = builder.acceptFailureLogFirst;
        sinkFailureLogFirst = builder.sinkFailureLogFirst;
        retryDelayMs = builder.sinkCooldownMs;
        logIntervalMs = builder.logIntervalMs;
        socketName = builder.socketName;
        targetPackage = builder.targetPackage;
        logTag = builder.logTag;
    }
}
