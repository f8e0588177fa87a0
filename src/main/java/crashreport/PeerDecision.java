/* A cached answer to whether a caller uid may report, and when it was checked. */
package crashreport;

public final class PeerDecision {
    public final boolean allowed;
    public final long checkedAt;

    public PeerDecision(boolean allowed, long checkedAt) {
        this.allowed = allowed;
        this.checkedAt = checkedAt;
    }
}
