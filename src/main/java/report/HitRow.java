/* One hit line of the diagnostics report. */
package report;

public final class HitRow {
    public final String hookName;
    public final String title;
    public final long hit;

    public HitRow(String hookName, String title, long hit) {
        this.hookName = hookName;
        this.title = title;
        this.hit = hit;
    }
}
