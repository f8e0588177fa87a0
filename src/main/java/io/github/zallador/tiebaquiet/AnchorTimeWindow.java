/*
 * On first use, publishes the pref key of every catalog feature, deduplicated and kept in catalog
 * order, to ReportKeys.current under the ReportKeys class lock. isWithinSkew checks whether a
 * stamp lies inside a window around now.
 */
package io.github.zallador.tiebaquiet;

import java.util.LinkedHashSet;
import java.util.Set;

import common.TaggedValue;
import util.ReportKeys;

public abstract class AnchorTimeWindow {
  public static final int DEFAULT_INDEX;

  /** stamp 为正，且最多领先 now 300000、最多落后 now 600000。 */
  public static boolean isWithinSkew(long stamp, long now) {
    TaggedValue current = ReportKeys.current;
    // Example with now 1000000: stamp 1250000 is 250000 ahead and passes; 1400000 is 400000 ahead
    // and fails; 300000 is 700000 behind and fails.
    return stamp > 0L && (stamp <= now || stamp - now <= 300000L) && now - stamp <= 600000L;
  }

  static {
    DEFAULT_INDEX = 0;
    Set<String> prefKeys = new LinkedHashSet<String>();
    for (HookSpec entry : FeatureCatalog.features) {
      prefKeys.add(entry.prefKey);
    }
    TaggedValue previous = ReportKeys.current;
    synchronized (ReportKeys.class) {
      LinkedHashSet<String> keys = new LinkedHashSet<>(prefKeys);
      ReportKeys.current = new TaggedValue(15, ReportKeys.snapshot(keys, 1));
    }
  }
}
