/* How crash text is laid out in a report: FLAT_KEYS keeps the three newest crashes in CRASH_KEYS. */
package crashreport;

public enum ReportFormat {
    FLAT_KEYS;

    public static final String[] CRASH_KEYS = {"crash0", "crash1", "crash2"};
}
