/* The settings that ReporterSetup gives the report channel before it builds a ReportConfig. */
package crashreport;

public final class ReportConfigBuilder {
    public long[] acceptBackoffMs;
    public long peerCacheTtlMs;
    public int peerCacheMax;
    public int logFirst;
    public int acceptFailureLogFirst;
    public int sinkFailureLogFirst;
    public long sinkCooldownMs;
    public long logIntervalMs;
    public String socketName;
    public String targetPackage;
    public String logTag;
}
