package io.github.zallador.tiebaquiet;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class ConfigKeys {
    public static final int defaultLevel;

    static {
        defaultLevel = 0;
        Set<String> allKeys = new LinkedHashSet<>();
        // The LinkedHashSet drops duplicate prefKeys and keeps registry order.
        for (HookSpec f : (List<HookSpec>) FeatureRegistry.features) allKeys.add(f.prefKey);
        common.TaggedValue previous = hits.HitTable.state;
        Class<hits.HitTable> tableClass = hits.HitTable.class;
        synchronized (tableClass) {
            synchronized (tableClass) {
                LinkedHashSet<String> keys = new LinkedHashSet<>(allKeys);
                // The index is built once, when this class is first initialised.
                hits.HitTable.state = new common.TaggedValue(15, hits.HitTable.buildIndex(keys, 1));
            }
        }
    }

    /** value 为正，且比 reference 晚不超过 5 分钟、早不超过 10 分钟。 */
    public static boolean isWithinWindow(long value, long reference) {
        common.TaggedValue state = hits.HitTable.state;
        // Example with reference 1,000,000: values from 400,000 up to 1,300,000 pass, and both
        // bounds are inclusive. Zero or negative values never pass.
        if (value <= 0) return false;
        if (value > reference && value - reference > 5 * 60_000L) return false;
        if (reference - value > 10 * 60_000L) return false;
        return true;
    }
}
