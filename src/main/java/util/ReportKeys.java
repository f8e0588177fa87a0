/*
 * The report keys that StatusProvider accepts: AnchorTimeWindow publishes them in current (a
 * TaggedValue holding the set) from the catalog's pref keys when it is first used.
 */
package util;

import io.github.zallador.tiebaquiet.AnchorTimeWindow;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ReportKeys {
    public static volatile common.TaggedValue current;

    static {
        // Loading AnchorTimeWindow publishes current, so a reader never sees it unset.
        int ignored = AnchorTimeWindow.DEFAULT_INDEX;
    }

    private ReportKeys() {}

    /** Every key a report may carry for these features, plus the meta and crash keys. */
    public static Set<String> snapshot(Set<String> prefKeys, int version) {
        Set<String> keys = new LinkedHashSet<>();
        for (String key : prefKeys) {
            for (String prefix : new String[] {"reg.", "hit.", "err.", "skip.", "crit."}) {
                keys.add(prefix + key);
            }
        }
        Collections.addAll(keys, "meta.session", "meta.updated_at", "crash0", "crash1", "crash2");
        return Collections.unmodifiableSet(keys);
    }
}
