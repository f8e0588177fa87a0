/*
 * Classifies report keys for StatusProvider's merge: class 1 for keys that start with one of the
 * counter prefixes, 0 for the rest. Stored keys carry keyPrefix, which the merge strips.
 */
package crashreport;

import java.util.Collections;
import java.util.Set;

public final class PrefixClassifier {
    public final Set<String> prefixes;
    public final String keyPrefix = "v:";
    public final Set<String> ignoredKeys = Collections.emptySet();

    public PrefixClassifier(Set<String> prefixes) {
        this.prefixes = prefixes;
    }

    public int classify(String key) {
        for (String prefix : prefixes) {
            if (key.startsWith(prefix)) return 1;
        }
        return 0;
    }
}
