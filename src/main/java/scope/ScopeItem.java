/* A catalog entry as the anchor health checks see it: anything AnchorsState.anchorIdsFor can map. */
package scope;

import metrics.CountedHook;

public interface ScopeItem extends CountedHook {
}
