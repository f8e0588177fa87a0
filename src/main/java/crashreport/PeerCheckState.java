/* The caller check's state for the host package: uid decisions kept for ttlMs, one per package. */
package crashreport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PeerCheckState {
    public static final ConcurrentHashMap<String, PeerCheckState> INSTANCES = new ConcurrentHashMap<>();

    public final String packageName = "com.baidu.tieba";
    public final long ttlMs = 60_000L;
    public final Object lock = new Object();
    public final Map<Integer, PeerDecision> decisions = new HashMap<>();
}
