/*
 * Hides feed cards whose adapter items are classed as live or hot. It finds the RecyclerView whose
 * adapter unwraps to a given feed adapter, then hides or restores that view's attached children.
 * schedule registers the adapter in ACTIVE through beginSweep and posts sweep attempts on the main
 * looper until one ends the run or the attempt limit is reached; endSweep then drops the state.
 * Each attempt reuses the stored RecyclerView or searches the activity view trees within a node
 * and depth budget, resolves the reflective position, item, count and header members, and maps
 * each child position past the headers to an adapter item. After a successful sweep, an attach
 * listener keeps filtering new children using the flags kept in POLICY, which outlive the active
 * sweep.
 */
package io.github.zallador.tiebaquiet.feature;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import io.github.libxposed.api.XposedModule;
import io.github.zallador.tiebaquiet.HookSpec;
import io.github.zallador.tiebaquiet.FeatureCatalog;
import io.github.zallador.tiebaquiet.HookContext;
import io.github.zallador.tiebaquiet.FeatureStore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sweeps the children of a feed RecyclerView in place and hides live/hot cards.
 */
public final class FeedCardSweeper {
    /** Max node visits for one RecyclerView search. */
    static final int MAX_SEARCH_NODES = 4000;
    /** Max ViewGroup depth for one RecyclerView search. */
    static final int MAX_SEARCH_DEPTH = 64;
    /** Child-position sentinels. */
    static final int POSITION_INVALID = -1;
    /**
     * Returned by delegateItemPosition when the position falls before the header count, so the
     * child is a header row.
     */
    static final int POSITION_HEADER = -2;
    /**
     * Returned when the position lies at or past the delegate's item count, so the child is a
     * footer row.
     */
    static final int POSITION_FOOTER = -3;
    /**
     * Returned when the header count is still negative; evaluateChild then leaves the child
     * untouched, and warnHeaderOnce logs once per state.
     */
    static final int POSITION_UNKNOWN = -4;
    /**
     * With 2, resolveAdapter can reach a delegate that sits up to two layers below the raw
     * adapter, because the result of each unwrap is compared with the expected adapter.
     */
    private static final int MAX_UNWRAP_DEPTH = 2;
    /**
     * Every accepted feed adapter must have this class somewhere in its superclass chain; see
     * isFeedAdapterNames.
     */
    private static final String TEMPLATE_ADAPTER =
            "com.baidu.tieba.feed.list.TemplateAdapter";
    /**
     * Class-name markers of TemplateAdapter subclasses that are not feed item
     * lists.
     */
    private static final String[] NON_FEED_ADAPTER_MARKERS = {
            "CommentFloorView",
            "CommentTemplateAdapter",
            "$contentAdapter",
    };
    /** Sweep attempts, first delay and retry interval. */
    private static final int MAX_ATTEMPTS = 15;
    /**
     * With 15 attempts, one run spans at most 500 ms plus 14 retries of 800 ms, about 11.7
     * seconds.
     */
    private static final long FIRST_DELAY_MS = 500L;
    private static final long RETRY_DELAY_MS = 800L;
    /** Mount name reported for the sweep. */
    private static final String SWEEP_MOUNT = "feed_sweep";
    /**
     * Log tag for all warnings written through the module.
     */
    private static final String TAG = "TiebaQuiet";

    /** Sweep state per adapter while a sweep is running. */
    private static final Map<Object, SweepState> ACTIVE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Retained after the sweep for runtime child-attach filtering. */
    private static final Map<Object, SweepState> POLICY =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** One dynamic RecyclerView attach-listener per view. */
    private static final Map<View, Boolean> WATCHED =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Profile versions that already produced a wrapper-spec warning, so each version warns once
     * while the process lives; a concurrent set needs no extra lock.
     */
    private static final Set<String> WRAPPER_SPEC_WARNED =
            ConcurrentHashMap.newKeySet();

    /**
     * Used by ensureWrapperSpec and by every attached child; it is volatile so a resolver swapped
     * by a test is seen on the main thread.
     */
    private static volatile SpecResolver specResolver = new BdWrapperSpecResolver();

    /** Tests may inject a pure spec resolver. */
    public interface SpecResolver {
        /**
         * May return null; applyWrapperSpec then keeps whatever spec the state already has.
         */
        @Nullable
        BdWrapperMembers.WrapperSpec resolve(HookContext hookContext);
    }

    /** An activity together with its foreground flag. */
    public static final class Candidate {
        /**
         * Kept as Object; currentActivities only passes on entries that are Activity instances.
         */
        final Object activity;
        final boolean foreground;

        public Candidate(Object activity, boolean foreground) {
            this.activity = activity;
            this.foreground = foreground;
        }
    }

    /** Node and depth budget for one view-tree search. */
    public static final class SearchBudget {
        private final int maxDepth;
        /**
         * Counts down by one for each visited node; once it reaches zero, enter refuses every
         * further node.
         */
        private int remainingNodes;

        /**
         * Negative limits are clamped to zero, which makes enter refuse even the root node.
         */
        public SearchBudget(int maxNodes, int maxDepth) {
            this.remainingNodes = Math.max(0, maxNodes);
            this.maxDepth = Math.max(0, maxDepth);
        }

        /**
         * 4000 nodes and depth 64, the limits used for each activity's decor tree.
         */
        public static SearchBudget defaults() {
            return new SearchBudget(MAX_SEARCH_NODES, MAX_SEARCH_DEPTH);
        }

        /**
         * The root is depth 0, so depth 64 is still entered and 65 is not; a refused node costs
         * nothing.
         */
        public boolean enter(int depth) {
            if (depth > maxDepth || remainingNodes <= 0) return false;
            remainingNodes--;
            return true;
        }

        /**
         * findRecyclerView checks this after each child so the walk stops early, and sweepOnce
         * uses it to set searchBudgetExhausted.
         */
        public boolean exhausted() {
            return remainingNodes <= 0;
        }
    }

    /** Per-adapter sweep state. */
    public static final class SweepState {
        /**
         * The live and hot flags are only ever raised: beginSweep and rememberPolicy OR new values
         * into them.
         */
        volatile boolean live;
        /** Hot and live can be enabled independently. */
        volatile boolean hot;
        /**
         * Set once by beginSweep under the ACTIVE lock, so a second schedule for the same adapter
         * posts no second runnable.
         */
        boolean scheduled;
        /**
         * Set once the search finds the RecyclerView; a give-up failure is reported only while
         * this stays false.
         */
        boolean found;
        /** RecyclerView found for this adapter. */
        WeakReference<View> recyclerView;
        /**
         * Names of the first RecyclerView and adapter that did not resolve to the delegate, quoted
         * in the give-up message.
         */
        String rejectedRecyclerName;
        String rejectedAdapterName;
        /**
         * Cached reflective members; resolveMethods looks up only the ones that are still null.
         */
        Method positionMethod;
        Method itemMethod;
        Method countMethod;
        boolean headerResolved;
        /**
         * -1 means unknown; once a non-negative count is found, headerResolved turns true and the
         * count is not computed again for this state.
         */
        int headerCount = -1;
        /**
         * Limits warnHeaderOnce to a single log line per state.
         */
        boolean headerWarned;
        /**
         * Set during searches; giveUpReason picks its message from this flag and sawRecyclerView.
         */
        boolean searchBudgetExhausted;
        boolean sawRecyclerView;
        /**
         * Makes reportSweepResolved mark the mounts only once; reportSweepUnavailable clears it so
         * a later success reports again.
         */
        boolean foundReported;
        String wrapperName;
        String delegateName;
        /**
         * Spec used for unwrapping and header lookups; specOf falls back to CANDIDATES while this
         * is null.
         */
        BdWrapperMembers.WrapperSpec wrapperSpec;
        /** Profile version recorded when the wrapper spec was applied. */
        String profileVersion;
        /**
         * The last failing member recorded by resolveMethods, quoted by reportSweepUnavailable.
         */
        String resolutionFailure;
        /**
         * Limits the unavailable log line to one per state; status entries are still written on
         * every call.
         */
        boolean resolutionWarned;
    }

    private FeedCardSweeper() {
    }

    /** Applies a wrapper spec unless it would replace a verified one with an unverified one. */
    public static void applyWrapperSpec(HookContext hookContext,
                                        @Nullable SweepState state,
                                        @Nullable BdWrapperMembers.WrapperSpec spec) {
        // Null input changes nothing.
        if (state == null || spec == null) return;
        BdWrapperMembers.WrapperSpec current = state.wrapperSpec;
        // A verified spec is never replaced by an unverified one; every other combination replaces
        // it, including an unverified spec over another unverified one.
        if (current != null && !spec.verified && current.verified) return;
        state.wrapperSpec = spec;
        // The profile version is recorded when the spec is applied, so later warnings and messages
        // name that version.
        state.profileVersion = BdWrapperMembers.profileVersion(hookContext);
    }

    /** Schedules sweep attempts for a feed adapter. */
    public static void schedule(HookContext hookContext, Object delegate,
                                boolean liveCardEnabled,
                                boolean hotCardEnabled) {
        // Nothing is scheduled without a context, when both filters are off, for an adapter that
        // is not a feed adapter, or when beginSweep finds a sweep already scheduled. Because
        // beginSweep is called last, its flag merge only happens after the other checks pass.
        if (hookContext == null || delegate == null
                || !(liveCardEnabled || hotCardEnabled)
                || !isFeedAdapter(delegate)
                || !beginSweep(delegate, liveCardEnabled, hotCardEnabled)) {
            return;
        }
        // Reads back the state beginSweep just stored in ACTIVE; it is null only if that state was
        // removed in between.
        SweepState state = stateOf(delegate);
        if (state == null) return;
        try {
            // Attempts run on the main looper because they read and change views.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                // Counts finished attempts; it survives reposts because the same runnable instance
                // is posted again.
                private int attempts;

                @Override
                public void run() {
                    boolean retry;
                    try {
                        // An attempt that throws counts as retryable instead of ending the run.
                        retry = sweep(hookContext, delegate, state);
                    } catch (Throwable ignore) {
                        retry = true;
                    }
                    attempts++;
                    // Stops when an attempt asks for no retry or after MAX_ATTEMPTS runs; a sweep
                    // that keeps returning true stops after its 15th run.
                    if (!retry || attempts >= MAX_ATTEMPTS) {
                        // Failure is marked only while no RecyclerView was found; once one was
                        // found, ending here writes no failure status.
                        if (shouldReportGiveUp(state.found)) {
                            String reason = giveUpReason(state, delegate, attempts);
                            if (state.live) {
                                FeatureStore.markMountFailed(FeatureCatalog.findById(
                                        "live_card_filter"), SWEEP_MOUNT);
                            }
                            if (state.hot) {
                                FeatureStore.markMountFailed(FeatureCatalog.findById(
                                        "hot_card_filter"), SWEEP_MOUNT);
                            }
                            ((XposedModule) hookContext.module).log(
                                    Log.WARN, TAG, reason);
                        }
                        // Removes this state from ACTIVE, so a later schedule starts over with a
                        // fresh state and keeps only the POLICY flags.
                        endSweep(delegate, state);
                        return;
                    }
                    // Reposting this same instance lets the attempt counter carry over.
                    handler.postDelayed(this, RETRY_DELAY_MS);
                }
            }, FIRST_DELAY_MS);
        } catch (Throwable ignore) {
            // If posting fails, the state is released at once so the adapter is not left marked as
            // scheduled.
            endSweep(delegate, state);
        }
    }

    /** Try one sweep attempt. */
    public static boolean sweep(HookContext hookContext, Object delegate,
                                SweepState state) {
        // True asks for another attempt; false ends the run.
        return sweepOnce(hookContext, delegate, state);
    }

    /** Registers a sweep; returns true only if a new sweep has to be scheduled. */
    public static boolean beginSweep(Object delegate, boolean live, boolean hot) {
        if (delegate == null || !(live || hot)) return false;
        // The ACTIVE lock covers the get-create-put sequence, so two callers cannot create
        // separate states for one adapter.
        synchronized (ACTIVE) {
            SweepState current = ACTIVE.get(delegate);
            if (current == null) {
                current = new SweepState();
                // A fresh state starts from flags that earlier sweeps left in POLICY, so filters
                // from an ended run are kept.
                SweepState remembered = POLICY.get(delegate);
                if (remembered != null) {
                    current.live = remembered.live;
                    current.hot = remembered.hot;
                }
                ACTIVE.put(delegate, current);
            }
            current.live |= live;
            current.hot |= hot;
            // The merged flags are written back to POLICY so child-attach filtering keeps them
            // after this run ends.
            rememberPolicy(delegate, current.live, current.hot);
            // Only the first caller for a state gets true and posts attempts.
            if (current.scheduled) return false;
            current.scheduled = true;
            return true;
        }
    }

    /** Finish the current sweep; later sweeps create a new state. */
    public static void endSweep(Object delegate, SweepState state) {
        if (delegate == null || state == null) return;
        synchronized (ACTIVE) {
            // Removes the entry only when it is this state, so an older runnable never drops a
            // newer run's state.
            if (ACTIVE.get(delegate) == state) ACTIVE.remove(delegate);
        }
    }

    /** Describes why a sweep gave up. */
    public static String giveUpReason(SweepState state, Object delegate,
                                      int attempts) {
        // Budget exhaustion takes priority over an adapter mismatch, and a mismatch over the plain
        // not-found case; a null state gives the not-found message.
        String name = shortName(delegate);
        if (state != null && state.searchBudgetExhausted) {
            return "feed sweep: search budget exhausted after " + attempts
                    + " attempts expected=" + name;
        }
        if (state != null && state.sawRecyclerView) {
            return "feed sweep: recyclerview adapter mismatch after " + attempts
                    + " attempts rv=" + state.rejectedRecyclerName
                    + " adapter=" + state.rejectedAdapterName
                    + " expected=" + name;
        }
        return "feed sweep: no recyclerview found after " + attempts
                + " attempts expected=" + name;
    }

    public static int hiddenTag() {
        return CardViewHider.hiddenTag();
    }

    private static Object adapterItem(Object delegate, int pos,
                                      SweepState state) {
        // Null when itemMethod is unresolved or the call throws; evaluateChild then restores the
        // child.
        return invoke(state.itemMethod, delegate, pos);
    }

    /** Maps a RecyclerView position to a delegate item position. */
    private static int adapterItemPosition(int position, View recycler,
                                           Object delegate,
                                           HookContext hookContext,
                                           SweepState state) {
        // intOf turns a missing or failed count into -1, which delegateItemPosition treats as
        // having no upper bound.
        int count = intOf(invoke(state.countMethod, delegate));
        int adapterPosition = delegateItemPosition(position, state.headerCount,
                count);
        // Only the unknown-header case warns; the caller handles header and footer results.
        if (adapterPosition == POSITION_UNKNOWN) {
            warnHeaderOnce(hookContext, state, recycler);
        }
        return adapterPosition;
    }

    /**
     * Uses the default CANDIDATES spec, not any state's spec.
     */
    public static boolean adapterMatches(Object recycler, Object delegate) {
        return adapterMatches(recycler, delegate,
                BdWrapperMembers.WrapperSpec.CANDIDATES);
    }

    public static Object adapterOfView(Object recycler) {
        return adapterOfView(recycler, BdWrapperMembers.WrapperSpec.CANDIDATES);
    }

    private static int childPosition(View recycler, View child,
                                     SweepState state) {
        Object result = invoke(state.positionMethod, recycler, child);
        // Anything but an Integer, including a failed call, counts as invalid, and evaluateChild
        // then skips the child.
        return result instanceof Integer ? (Integer) result
                : POSITION_INVALID;
    }

    /**
     * Matching runs on the trimmed lower-case key. For example, " Hot_Topic_Card" becomes
     * "hot_topic_card" and matches both the hot_ prefix and hot_topic, while "photo" matches no
     * pattern.
     */
    public static boolean isHotTypeKey(String typeKey) {
        String key = normalize(typeKey);
        return key != null
                && (key.equals("hot")
                || key.startsWith("hot_")
                || key.endsWith("_hot")
                || key.contains("hot_topic")
                || key.contains("hottopic")
                || key.contains("hot_card")
                || key.contains("hotcard")
                || key.contains("hotspot")
                || key.contains("hot_list")
                || key.contains("hotlist")
                || key.contains("hot_rank")
                || key.contains("hot_search")
                || key.contains("realtime_hot"));
    }

    /**
     * Uses the same normalization. For example, " LIVE " becomes "live" and matches exactly, while
     * "alive" matches none of the patterns.
     */
    public static boolean isLiveTypeKey(String typeKey) {
        String key = normalize(typeKey);
        return key != null
                && (key.equals("live")
                || key.startsWith("live_")
                || key.endsWith("_live")
                || key.contains("live_card")
                || key.contains("livecard")
                || key.contains("live_thread")
                || key.contains("livethread")
                || key.contains("live_topic")
                || key.contains("livetopic")
                || key.contains("live_room")
                || key.contains("liveroom")
                || key.contains("ala_live")
                || key.contains("alalive"));
    }

    /**
     * The liveCard flag only counts when live filtering is on, and hot filtering relies on the
     * type key alone. For example, "hot" with liveEnabled true and hotEnabled false is not hidden.
     */
    public static boolean shouldHide(String typeKey, boolean liveCard,
                                     boolean liveEnabled, boolean hotEnabled) {
        if (liveEnabled && (liveCard || isLiveTypeKey(typeKey))) return true;
        return hotEnabled && isHotTypeKey(typeKey);
    }

    /**
     * Collects the class chain from the runtime class up to Object, most-derived first, as
     * isFeedAdapterNames expects.
     */
    public static boolean isFeedAdapter(@Nullable Object adapter) {
        if (adapter == null) return false;
        ArrayList<String> chain = new ArrayList<>();
        for (Class<?> c = adapter.getClass(); c != null; c = c.getSuperclass()) {
            chain.add(c.getName());
        }
        return isFeedAdapterNames(chain);
    }

    /** Testable adapter-chain decision; order is most-derived first. */
    public static boolean isFeedAdapterNames(List<String> chainNames) {
        if (chainNames == null || chainNames.isEmpty()) return false;
        boolean templateBased = false;
        for (String name : chainNames) {
            if (TEMPLATE_ADAPTER.equals(name)) {
                templateBased = true;
                break;
            }
        }
        // An adapter that does not extend the template base at all is never a feed adapter.
        if (!templateBased) return false;
        // TemplateAdapter itself and adapters matching a non-feed marker are
        // not item-list adapters.
        if (TEMPLATE_ADAPTER.equals(chainNames.get(0))) return false;
        // Any class in the chain whose name contains a marker disqualifies the adapter, for
        // example a name containing $contentAdapter, even though its superclass is the template
        // base.
        for (String name : chainNames) {
            for (String marker : NON_FEED_ADAPTER_MARKERS) {
                if (name.contains(marker)) return false;
            }
        }
        return true;
    }

    /**
     * Called after each successful sweep, but marks the mounts only the first time per state;
     * because the flag is set before marking, an error while marking is swallowed and not retried.
     */
    public static void reportSweepResolved(SweepState state) {
        if (!state.foundReported) {
            state.foundReported = true;
            try {
                if (state.live) {
                    FeatureStore.markMountResolved(FeatureCatalog.findById(
                            "live_card_filter"), SWEEP_MOUNT);
                }
                if (state.hot) {
                    FeatureStore.markMountResolved(FeatureCatalog.findById(
                            "hot_card_filter"), SWEEP_MOUNT);
                }
            } catch (Throwable ignore) {
            }
        }
    }

    public static void reportSweepUnavailable(HookContext hookContext,
                                              SweepState state) {
        // Clearing the flag lets a later successful sweep mark the mounts resolved again.
        state.foundReported = false;
        String reason = "feed sweep: cannot resolve "
                + (state.resolutionFailure == null
                ? "wrapper/header/item members" : state.resolutionFailure)
                + " profile="
                + (state.profileVersion == null ? "unknown" : state.profileVersion);
        try {
            if (state.live) {
                HookSpec spec = FeatureCatalog.findById("live_card_filter");
                // A filter whose spec is not found in the catalog gets no status entry.
                if (spec != null) {
                    FeatureStore.status.record(spec.prefKey, reason, SWEEP_MOUNT, true);
                }
            }
            if (state.hot) {
                HookSpec spec = FeatureCatalog.findById("hot_card_filter");
                if (spec != null) {
                    FeatureStore.status.record(spec.prefKey, reason, SWEEP_MOUNT, true);
                }
            }
            // Without a context, no log line is written, but the status entries above are still
            // written.
            if (hookContext != null && !state.resolutionWarned) {
                state.resolutionWarned = true;
                ((XposedModule) hookContext.module).log(Log.WARN, TAG,
                        reason + " rv=" + shortNameOf(state.recyclerView)
                        + " wrapper=" + state.wrapperName
                        + " delegate=" + state.delegateName);
            }
        } catch (Throwable ignore) {
        }
    }

    /** Keep future child-attach filtering after the sweep ends. */
    public static void rememberPolicy(Object delegate, boolean live,
                                      boolean hot) {
        // Nothing is stored when both flags are off, so POLICY only holds adapters that have some
        // filter enabled.
        if (delegate == null || !(live || hot)) return;
        synchronized (POLICY) {
            SweepState state = POLICY.get(delegate);
            if (state == null) {
                state = new SweepState();
                POLICY.put(delegate, state);
            }
            // Flags only widen: a later call with live false keeps an earlier live true.
            state.live |= live;
            state.hot |= hot;
        }
    }

    public static SweepState policyOf(Object delegate) {
        // The active state wins over the policy entry, so the attach listener reuses a running
        // sweep's cached members.
        SweepState active = stateOf(delegate);
        if (active != null) return active;
        if (delegate == null) return null;
        synchronized (POLICY) {
            return POLICY.get(delegate);
        }
    }

    public static Object rawAdapterOf(Object recycler) {
        // Calls getAdapter reflectively; the result is null when the view has no such method or
        // the call fails.
        return invoke(findMethod(recycler, "getAdapter"), recycler);
    }

    public static Object resolveAdapter(Object recycler, Object adapter,
                                        Object expected) {
        return resolveAdapter(recycler, adapter, expected,
                BdWrapperMembers.WrapperSpec.CANDIDATES);
    }

    public static SweepState stateOf(Object delegate) {
        if (delegate == null) return null;
        synchronized (ACTIVE) {
            return ACTIVE.get(delegate);
        }
    }

    public static void ensureWrapperSpec(HookContext hookContext,
                                         SweepState state) {
        // A verified spec is kept without asking the resolver.
        if (state == null
                || (state.wrapperSpec != null && state.wrapperSpec.verified)) {
            return;
        }
        // The resolver's result goes through applyWrapperSpec, which ignores null and will not
        // downgrade a verified spec.
        applyWrapperSpec(hookContext, state,
                specResolver.resolve(hookContext));
    }

    public static void warnWrapperSpecOnce(HookContext hookContext,
                                           SweepState state) {
        // Only wrappers whose name isBdRecyclerAdapterName accepts are checked.
        if (hookContext == null || state == null
                || !BdWrapperMembers.isBdRecyclerAdapterName(state.wrapperName)) {
            return;
        }
        // Without a spec, verification falls back to the recorded profile version.
        boolean verified = state.wrapperSpec != null
                ? state.wrapperSpec.verified
                : BdWrapperMembers.isVerifiedProfile(state.profileVersion);
        // Warns only for unverified members, and only the first time for each profile version
        // across all states.
        if (verified || !markWrapperSpecWarned(state.profileVersion)) return;
        try {
            ((XposedModule) hookContext.module).log(Log.WARN, TAG,
                    "feed sweep: Bd wrapper members "
                            + BdWrapperMembers.verificationLabel(
                            state.profileVersion, verified)
                            + "; candidates=L/K/getWrappedAdapter/getHeaderViewsCount");
        } catch (Throwable ignore) {
        }
    }

    public static boolean markWrapperSpecWarned(String profileVersion) {
        // Null and empty versions share the key "unknown"; add returns false for a key that is
        // already present, which suppresses the repeat.
        String key = profileVersion == null || profileVersion.isEmpty()
                ? "unknown" : profileVersion;
        return WRAPPER_SPEC_WARNED.add(key);
    }

    public static void resetWrapperSpecWarningsForTest() {
        WRAPPER_SPEC_WARNED.clear();
    }

    public static void setSpecResolverForTest(@Nullable SpecResolver r) {
        // Passing null restores the default resolver.
        specResolver = r == null ? new BdWrapperSpecResolver() : r;
    }

    /**
     * Give-up is reported only when no RecyclerView was found.
     */
    public static boolean shouldReportGiveUp(boolean found) {
        return !found;
    }

    /** Foreground activities first, then the rest in their original order. */
    public static List<Candidate> searchOrder(List<Candidate> candidates) {
        // Two passes keep the original relative order inside each group; null entries are dropped.
        ArrayList<Candidate> ordered = new ArrayList<>();
        if (candidates == null) return ordered;
        for (Candidate c : candidates) {
            if (c != null && c.foreground) ordered.add(c);
        }
        for (Candidate c : candidates) {
            if (c != null && !c.foreground) ordered.add(c);
        }
        return ordered;
    }

    public static boolean shouldRestoreHiddenChild(int position,
                                                   boolean hidden) {
        // Negative positions never restore; evaluateChild filters them out before it calls this.
        return position >= 0 && !hidden;
    }

    public static boolean shouldRetryAfterResolutionFailure(
            @Nullable SweepState state) {
        // A state whose header count is still unknown asks for another attempt; failures of the
        // other members alone end the run.
        return state != null && !state.headerResolved;
    }

    public static int delegateItemPosition(int position, int headerCount,
                                           int itemCount) {
        // For example, with 2 headers and 10 items, position 1 gives POSITION_HEADER, 5 gives item
        // 3, and 12 gives POSITION_FOOTER. A negative itemCount lets every position at or past the
        // headers through as an item.
        if (position < 0) return POSITION_INVALID;
        if (headerCount < 0) return POSITION_UNKNOWN;
        int item = position - headerCount;
        if (item < 0) return POSITION_HEADER;
        if (itemCount < 0 || item < itemCount) return item;
        return POSITION_FOOTER;
    }

    public static int headerCountOf(Object recycler, Object wrapper,
                                    Object delegate) {
        return headerCountOf(recycler, wrapper, delegate,
                BdWrapperMembers.WrapperSpec.CANDIDATES);
    }

    /**
     * Falls back to CANDIDATES for a null state or a state without a spec.
     */
    private static BdWrapperMembers.WrapperSpec specOf(SweepState state) {
        return state != null && state.wrapperSpec != null
                ? state.wrapperSpec
                : BdWrapperMembers.WrapperSpec.CANDIDATES;
    }

    private static void ensureChildWatcher(View recycler, HookContext hc) {
        // Registers at most one attach listener per RecyclerView; WATCHED is updated only after
        // registration succeeds, so a failed attempt is tried again on the next successful sweep.
        synchronized (WATCHED) {
            if (WATCHED.containsKey(recycler)) return;
        }
        try {
            // Loaded without initialization through the RecyclerView's own class loader; this
            // interface must be the parameter type of addOnChildAttachStateChangeListener for the
            // lookup below to succeed.
            Class<?> listener = Class.forName(
                    "androidx.recyclerview.widget.RecyclerView$a", false,
                    recycler.getClass().getClassLoader());
            // A dynamic proxy implements the listener interface at runtime, so this code needs no
            // compile-time link to that type.
            Object proxy = Proxy.newProxyInstance(
                    listener.getClassLoader(),
                    new Class<?>[]{listener},
                    (p, method, args) -> {
                        try {
                            String name = method.getName();
                            // Each attached child goes straight to onChildAttached; detach events
                            // fall through and return null.
                            if ("onChildViewAttachedToWindow".equals(name)) {
                                if (args != null && args.length == 1
                                        && args[0] instanceof View) {
                                    onChildAttached(
                                            recycler, (View) args[0], hc);
                                }
                            } else if (!"onChildViewDetachedFromWindow"
                                    .equals(name)) {
                                // Object methods get identity-based answers so the proxy can be
                                // hashed, compared and printed.
                                if ("hashCode".equals(name)) {
                                    return System.identityHashCode(p);
                                }
                                if ("equals".equals(name)) {
                                    Object other = args == null
                                            || args.length != 1
                                            ? null : args[0];
                                    return p == other;
                                }
                                if ("toString".equals(name)) {
                                    return "TiebaQuietFeedCardWatcher";
                                }
                            }
                        } catch (Throwable ignore) {
                        }
                        // Null is returned for listener calls and for any swallowed error.
                        return null;
                    });
            // Looked up with the loaded interface as the parameter type; when the method is
            // absent, nothing is registered or recorded.
            Method add = findMethod(recycler,
                    "addOnChildAttachStateChangeListener", listener);
            if (add != null) {
                add.invoke(recycler, proxy);
                synchronized (WATCHED) {
                    WATCHED.put(recycler, Boolean.TRUE);
                }
            }
        } catch (Throwable ignore) {
        }
    }

    private static void evaluateChild(View child, View recycler,
                                      Object delegate,
                                      HookContext hookContext,
                                      SweepState state) {
        int position = childPosition(recycler, child, state);
        // Children without a valid adapter position are left as they are.
        if (position < 0) return;
        int adapterPosition = adapterItemPosition(position, recycler, delegate,
                hookContext, state);
        // Header and footer rows never belong to the delegate, so any earlier hiding is undone.
        if (adapterPosition == POSITION_HEADER
                || adapterPosition == POSITION_FOOTER) {
            restore(child);
            return;
        }
        // The remaining negative result, POSITION_UNKNOWN, leaves the child untouched.
        if (adapterPosition < 0) return;
        Object entity = adapterItem(delegate, adapterPosition, state);
        // A missing item restores the child instead of keeping a hidden state that may no longer
        // fit it.
        if (entity == null) {
            restore(child);
            return;
        }
        // The live-card check only runs when live filtering is on.
        boolean hide = shouldHide(CardFilter.typeKey(hookContext, entity),
                state.live && CardFilter.isLiveCard(hookContext, entity),
                state.live, state.hot);
        if (shouldRestoreHiddenChild(position, hide)) restore(child);
        else hide(child);
    }

    @Nullable
    private static Method findMethod(@Nullable Object target, String name,
                                     Class<?>... paramTypes) {
        if (target == null) return null;
        try {
            // Public methods, including inherited ones, are tried first.
            Method method = target.getClass().getMethod(name, paramTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable ignore) {
        }
        // Then each class's declared methods, walking up the chain, so private and protected
        // members are found too; the most-derived declaration wins.
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Method method = c.getDeclaredMethod(name, paramTypes);
                method.setAccessible(true);
                return method;
            } catch (Throwable ignore) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    @Nullable
    private static View findRecyclerView(View root, Object delegate,
                                         SweepState state,
                                         SearchBudget budget,
                                         int depth) {
        // Depth-first, pre-order search; enter limits the depth and charges one node for each
        // visited view.
        if (root == null
                || budget == null || !budget.enter(depth)) return null;
        // A RecyclerView is tested against the delegate; on a mismatch its children are still
        // searched, so a nested RecyclerView can match.
        if (isRecyclerView(root)) {
            state.sawRecyclerView = true;
            Object adapter = rawAdapterOf(root);
            if (resolveAdapter(root, adapter, delegate,
                    specOf(state)) == delegate) {
                return root;
            }
            // Only the first rejected pair is recorded, for the give-up message.
            if (state.rejectedRecyclerName == null
                    && state.rejectedAdapterName == null) {
                state.rejectedRecyclerName = shortName(root);
                state.rejectedAdapterName = shortName(adapter);
            }
        }
        if (!(root instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = findRecyclerView(group.getChildAt(i), delegate,
                    state, budget, depth + 1);
            if (found != null) return found;
            // Stops as soon as the budget runs out instead of trying the remaining siblings.
            if (budget.exhausted()) return null;
        }
        return null;
    }

    private static List<Activity> currentActivities() {
        List<Candidate> candidates = new ArrayList<>();
        // Reads the framework's activity record map through reflection; any failure yields an
        // empty list.
        try {
            Class<?> threadClass = Class.forName(
                    "android.app.ActivityThread");
            Object thread = threadClass
                    .getMethod("currentActivityThread")
                    .invoke(null);
            Field mActivities = threadClass
                    .getDeclaredField("mActivities");
            mActivities.setAccessible(true);
            Object records = mActivities.get(thread);
            // A map of any other type yields no activities.
            if (!(records instanceof Map)) return new ArrayList<>();
            for (Object record : ((Map<?, ?>) records).values()) {
                if (record == null) continue;
                // Reads each record's activity field; finishing activities are skipped.
                Field holder = record.getClass()
                        .getDeclaredField("activity");
                holder.setAccessible(true);
                Object value = holder.get(record);
                if (value instanceof Activity && !((Activity) value).isFinishing()) {
                    candidates.add(new Candidate(value,
                            isForeground((Activity) value)));
                }
            }
        } catch (Throwable ignore) {
            return new ArrayList<>();
        }
        List<Activity> activities = new ArrayList<>();
        // searchOrder puts foreground activities first, so their view trees are searched before
        // background ones.
        for (Candidate c : searchOrder(candidates)) {
            if (c.activity instanceof Activity) {
                activities.add((Activity) c.activity);
            }
        }
        return activities;
    }

    private static String shortNameOf(WeakReference<View> ref) {
        View view = ref == null ? null : ref.get();
        return view == null ? "null" : shortName(view);
    }

    private static int intOf(Object value) {
        // -1 means unavailable throughout, which the header and position logic treat as unknown.
        return value instanceof Integer ? (Integer) value : -1;
    }

    @Nullable
    private static Object invoke(@Nullable Method method, Object target,
                                 Object... args) {
        // A null method, a null target and any thrown error all give null, so callers only need
        // null checks.
        if (method == null || target == null) return null;
        try {
            return method.invoke(target, args);
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static boolean isForeground(Activity activity) {
        if (activity == null) return false;
        // Window focus counts as foreground; otherwise a visible decor view that is attached to
        // its window does.
        if (activity.hasWindowFocus()) return true;
        View decor = activity.getWindow() != null
                ? activity.getWindow().getDecorView() : null;
        return decor != null
                && decor.getWindowVisibility() == View.VISIBLE
                && decor.isAttachedToWindow();
    }

    private static boolean isRecyclerView(View view) {
        // Matches by class name up the chain, so subclasses count without linking against the
        // RecyclerView class.
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            if ("androidx.recyclerview.widget.RecyclerView".equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean looksLikeAdapter(Object value) {
        // A value counts as an adapter when it has a getItemCount method; resolveAdapter stops
        // unwrapping at values that lack one.
        return value != null
                && findMethod(value, "getItemCount") != null;
    }

    private static void hide(View child) { CardViewHider.hide(child); }

    private static void onChildAttached(View recycler, View child,
                                        HookContext hookContext) {
        // The resolver is called again for every attached child.
        BdWrapperMembers.WrapperSpec spec = specResolver.resolve(hookContext);
        Object delegate = adapterOfView(recycler, spec);
        SweepState state = policyOf(delegate);
        // If the unwrapped adapter has no state, the raw adapter is tried as the key instead.
        if (state == null) {
            delegate = rawAdapterOf(recycler);
            state = policyOf(delegate);
        }
        // No filtering happens without a state or with both flags off.
        if (state == null || (!state.live && !state.hot)) return;
        applyWrapperSpec(hookContext, state, spec);
        // Members are cached on the state, so after the first attach only the still-missing ones
        // are looked up again.
        if (resolveMethods(recycler, delegate, state)) {
            evaluateChild(child, recycler, delegate, hookContext, state);
        }
    }

    /** Resolves the reflective members needed to map children to adapter items. */
    public static boolean resolveMethods(Object recycler, Object delegate,
                                         SweepState state) {
        // Cleared first so a success leaves no stale message; when several members are missing,
        // the last failing check wins, so the header message overrides the others.
        state.resolutionFailure = null;
        boolean ready = true;
        if (state.positionMethod == null) {
            state.positionMethod = findMethod(recycler,
                    "getChildAdapterPosition", View.class);
        }
        if (state.positionMethod == null) {
            ready = false;
            state.resolutionFailure = "getChildAdapterPosition missing";
        }
        if (state.itemMethod == null) {
            state.itemMethod = findMethod(delegate, "getItem", int.class);
        }
        if (state.itemMethod == null) {
            ready = false;
            state.resolutionFailure = "adapter getItem missing";
        }
        if (state.countMethod == null) {
            state.countMethod = findMethod(delegate, "getItemCount");
        }
        if (state.countMethod == null) {
            ready = false;
            state.resolutionFailure = "adapter getItemCount missing";
        }
        // The header count is computed again until it comes out non-negative, then kept for this
        // state.
        if (!state.headerResolved) {
            Object wrapper = rawAdapterOf(recycler);
            state.wrapperName = shortName(wrapper);
            state.delegateName = shortName(delegate);
            state.headerCount = headerCountOf(
                    recycler, wrapper, delegate, specOf(state));
            state.headerResolved = state.headerCount >= 0;
        }
        if (!state.headerResolved) {
            ready = false;
            state.resolutionFailure = "header count unavailable";
        }
        return ready;
    }

    private static void restore(View child) { CardViewHider.restore(child); }

    private static boolean sweepChildren(View recycler, Object delegate,
                                         HookContext hookContext,
                                         SweepState state) {
        // A view that is not a ViewGroup has no children and counts as swept.
        if (!(recycler instanceof ViewGroup)) return true;
        // Missing members record an unavailable status and end this attempt with false.
        if (!resolveMethods(recycler, delegate, state)) {
            reportSweepUnavailable(hookContext, state);
            return false;
        }
        ViewGroup group = (ViewGroup) recycler;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            try {
                // A failure on one child restores that child and moves on to the next.
                evaluateChild(child, recycler, delegate, hookContext, state);
            } catch (Throwable ignore) {
                restore(child);
            }
        }
        return true;
    }

    private static boolean sweepOnce(HookContext hookContext,
                                     Object delegate, SweepState state) {
        // Refreshes the spec first, so an unverified spec can be replaced by a verified one.
        ensureWrapperSpec(hookContext, state);
        View recycler = state.recyclerView != null
                ? state.recyclerView.get() : null;
        // The stored RecyclerView is reused only while it still shows this delegate and is
        // attached; otherwise the run ends without searching again.
        if (recycler != null) {
            if (!adapterMatches(recycler, delegate, specOf(state))
                    || !recycler.isAttachedToWindow()) {
                return false;
            }
            boolean sweptStored = sweepChildren(recycler, delegate,
                    hookContext, state);
            if (sweptStored) {
                reportSweepResolved(state);
                warnWrapperSpecOnce(hookContext, state);
                ensureChildWatcher(recycler, hookContext);
            }
            // True after a successful sweep, so later attempts keep sweeping until MAX_ATTEMPTS;
            // also true while the header count is still unknown.
            return sweptStored
                    || shouldRetryAfterResolutionFailure(state);
        }
        // Without a stored view, each activity's decor tree is searched with its own fresh budget.
        for (Activity activity : currentActivities()) {
            View decor = activity.getWindow() != null
                    ? activity.getWindow().getDecorView() : null;
            SearchBudget budget = SearchBudget.defaults();
            View found = findRecyclerView(decor, delegate, state, budget, 0);
            // The flag is never cleared once set, so the give-up message reports budget exhaustion
            // even if a later search finished within budget.
            if (budget.exhausted()) state.searchBudgetExhausted = true;
            if (found == null) continue;
            // Only a weak reference is kept, so the RecyclerView is not held after its screen goes
            // away.
            state.recyclerView = new WeakReference<>(found);
            state.found = true;
            boolean swept = sweepChildren(found, delegate, hookContext, state);
            if (swept) {
                reportSweepResolved(state);
                warnWrapperSpecOnce(hookContext, state);
                ensureChildWatcher(found, hookContext);
            }
            return swept || shouldRetryAfterResolutionFailure(state);
        }
        // A search with no match in any activity asks for another attempt.
        return true;
    }

    /** True if the recycler's adapter resolves to the given delegate. */
    public static boolean adapterMatches(Object recycler, Object delegate,
                                         BdWrapperMembers.WrapperSpec spec) {
        // Reads getAdapter and unwraps it with the given spec; null arguments never match.
        return recycler != null && delegate != null
                && resolveAdapter(recycler, rawAdapterOf(recycler),
                delegate, spec) == delegate;
    }

    /** Resolve the recycler's adapter without an expected delegate. */
    public static Object adapterOfView(Object recycler,
                                       BdWrapperMembers.WrapperSpec spec) {
        // With no expected adapter, resolveAdapter returns the deepest adapter it reaches within
        // MAX_UNWRAP_DEPTH.
        return resolveAdapter(recycler, rawAdapterOf(recycler), null, spec);
    }

    public static int headerCountOf(Object recycler, Object wrapper,
                                    Object delegate,
                                    BdWrapperMembers.WrapperSpec spec) {
        // A missing adapter, or a wrapper that is the delegate itself, has no headers.
        if (delegate == null || wrapper == null || delegate == wrapper) {
            return 0;
        }
        if (spec == null) spec = BdWrapperMembers.WrapperSpec.CANDIDATES;
        // The recycler's member named by the spec is tried first, then getHeaderViewsCount on the
        // wrapper, then the spec's adapter member; the first non-negative Integer wins.
        int heights = intOf(invoke(findMethod(recycler,
                spec.recyclerHeaderCount), recycler));
        if (heights < 0) {
            heights = intOf(invoke(findMethod(wrapper, "getHeaderViewsCount"),
                    wrapper));
        }
        if (heights < 0) {
            heights = intOf(invoke(findMethod(wrapper, spec.adapterHeaderCount),
                    wrapper));
        }
        if (heights < 0) {
            return -1;
        }
        int wrapperItems = intOf(invoke(findMethod(wrapper, "getItemCount"),
                wrapper));
        int delegateItems = intOf(invoke(findMethod(delegate, "getItemCount"),
                delegate));
        // More than wrapperCount - delegateCount headers is impossible.
        if (wrapperItems >= 0 && delegateItems >= 0
                && delegateItems + heights > wrapperItems) {
            // For example, 3 headers with 8 delegate items in a wrapper of 10 is rejected, while 2
            // headers fit exactly; if either count is unknown, the check is skipped.
            return -1;
        }
        return heights;
    }

    /** Unwraps the adapter at most MAX_UNWRAP_DEPTH times, stopping at the expected one. */
    public static Object resolveAdapter(Object recycler,
                                        Object adapter,
                                        Object expected,
                                        BdWrapperMembers.WrapperSpec spec) {
        Object current = adapter;
        for (int depth = 0; depth < MAX_UNWRAP_DEPTH && current != null; depth++) {
            // Checked before each unwrap, so an adapter that already is the expected one is
            // returned unchanged.
            if (current == expected) return expected;
            // Only the first unwrap may ask the recycler itself.
            Object next = unwrapOnce(recycler, current, depth == 0, spec);
            // Unwrapping stops at a layer that yields nothing or yields itself.
            if (next == null || next == current) return current;
            if (next == expected) return expected;
            // A result without getItemCount is ignored, and the current layer is returned.
            if (!looksLikeAdapter(next)) return current;
            current = next;
        }
        // After MAX_UNWRAP_DEPTH layers, the deepest adapter reached is returned.
        return current;
    }

    private static Object unwrapOnce(Object recycler, Object adapter,
                                     boolean allowRecycler,
                                     BdWrapperMembers.WrapperSpec spec) {
        if (spec == null) spec = BdWrapperMembers.WrapperSpec.CANDIDATES;
        try {
            // The order is the recycler's member named by the spec, then getWrappedAdapter, then
            // the spec's adapter member; a result equal to the input is skipped.
            if (allowRecycler && recycler != null) {
                Object fromRecycler = invoke(findMethod(recycler,
                        spec.recyclerUnwrap), recycler);
                if (fromRecycler != null && fromRecycler != adapter) {
                    return fromRecycler;
                }
            }
            Object fromSinglePublic = invoke(findMethod(adapter,
                    "getWrappedAdapter"), adapter);
            if (fromSinglePublic != null && fromSinglePublic != adapter) {
                return fromSinglePublic;
            }
            Object fromAdapter = invoke(findMethod(adapter,
                    spec.adapterUnwrap), adapter);
            if (fromAdapter != null && fromAdapter != adapter) {
                return fromAdapter;
            }
        } catch (Throwable ignore) {
        }
        // Null means there is no further layer.
        return null;
    }

    private static void warnHeaderOnce(HookContext hookContext,
                                       SweepState state, View recycler) {
        // Logs once per state; the flag is set before logging, so an error while logging is not
        // retried.
        if (state.headerWarned) return;
        state.headerWarned = true;
        try {
            ((XposedModule) hookContext.module).log(Log.WARN, TAG,
                    "skip feed sweep child: header count unavailable"
                            + " rv=" + shortName(recycler)
                            + " wrapper=" + state.wrapperName
                            + " delegate=" + state.delegateName);
        } catch (Throwable ignore) {
        }
    }

    @Nullable
    private static String normalize(String typeKey) {
        if (typeKey == null) return null;
        // Locale.ROOT keeps lower-casing the same on every device locale, so "HOT" always becomes
        // "hot"; blank keys become null.
        String key = typeKey.trim().toLowerCase(Locale.ROOT);
        return key.isEmpty() ? null : key;
    }

    /** Class name of the value, cut to 96 characters. */
    public static String shortName(Object value) {
        if (value == null) return "null";
        String name = value.getClass().getName();
        // A name longer than 96 characters keeps its first 96 characters, followed by "...".
        return name.length() <= 96 ? name : name.substring(0, 96) + "...";
    }
}
