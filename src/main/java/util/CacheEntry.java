/*
 * One feature's entry in FeatureStore: the anchors whose hooks registered, the hook markers, the
 * mounts that resolved, the failures that mark the feature critical, the install status, the
 * recorded skips, and the hit and error counters that HookCallback bumps.
 */
package util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class CacheEntry {
    /** Anchors whose hook registered; empty means the feature has no effective hook. */
    public final Set<String> registered = new LinkedHashSet<>();
    /** The reasons a feature was marked failed (FeatureStore.markFailed); non-empty is critical. */
    public final Set<String> entries = new LinkedHashSet<>();
    public final Set<String> markers = new LinkedHashSet<>();
    public final Set<String> mounts = new LinkedHashSet<>();
    public final List<String> recentSkips = new ArrayList<>();
    /** The skips that were recorded uniquely (FeatureStore.recordUnique). */
    public final Set<String> flaggedSkips = new LinkedHashSet<>();
    public final AtomicLong hits = new AtomicLong();
    public final AtomicLong errors = new AtomicLong();
    public String status;
}
