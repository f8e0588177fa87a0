/* When the host side may next try to send a report (milliseconds on the nanoTime clock; 0: now). */
package crashreport;

public final class SinkGate {
    public long nextAttemptAt;
}
