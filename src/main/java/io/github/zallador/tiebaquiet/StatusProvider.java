/*
 * Receives report batches from one permitted caller package through ContentProvider.call and
 * stores them in a private SharedPreferences file. It also offers static readers that judge
 * feature health from what was stored. call checks the method name and the caller uid, then
 * persist drops stale session data and legacy unprefixed keys, applyEntries validates and merges
 * each pair, and commitOrNull writes the editor. Every stored value sits under VALUE_PREFIX plus a
 * report key such as "hit.<prefKey>", and hit/err counters only grow within a session.
 * failedFeatureCount reads these values back, but only while the report's update time passes
 * AnchorTimeWindow.
 */
package io.github.zallador.tiebaquiet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import crashreport.PeerDecision;
import crashreport.PrefixClassifier;
import crashreport.PeerCheckState;
import crashreport.ReportFormat;
import util.ReportKeys;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** 跨进程 call：目标应用 -> 模块进程的报告存储 */
public final class StatusProvider extends ContentProvider {

    private static final String TAG = "TiebaQuiet";

    public static final String AUTHORITY = "io.github.zallador.tiebaquiet.status";
    public static final String PREFS = "tq_report";

    /**
     * Each prefix is joined with a feature's prefKey to form a report key; the stored key adds
     * VALUE_PREFIX in front.
     */
    public static final String PREFIX_REG  = "reg.";
    public static final String PREFIX_HIT  = "hit.";
    public static final String PREFIX_ERR  = "err.";
    public static final String PREFIX_SKIP = "skip.";

    /**
     * 按当前开关,统计"本应启用但静默失败"的特性。
     * 判定见 {@link #countFailed},本函数只负责从两表聚合。
     */
    public static int failedFeatureCount(Context context) {
        return failedFeatureCount(context, null);
    }

    /**
     * A caller may pass its own ConfigStore; with null it tries to build one, and if that throws,
     * every feature falls back to defaultEnabled. Values are gathered for enabled features only
     * and keyed exactly as countFailed looks them up. Hit and err counters are stored as longs and
     * turned into strings, so countFailed parses every input the same way.
     */
    public static int failedFeatureCount(Context context, ConfigStore configStore) {
        if (context == null) return 0;
        // 报告不在有效时间窗内则不计数
        long updatedAt = reportUpdatedAt(context);
        long now = System.currentTimeMillis();
        // A report whose time fails the skew check counts no failures at all.
        if (!AnchorTimeWindow.isWithinSkew(updatedAt, now)) return 0;
        ConfigStore store = configStore;
        if (store == null) {
            try { store = new ConfigStore(); } catch (Throwable ignored) {}
        }
        java.util.Set<String> enabledKeys = new java.util.HashSet<>();
        java.util.Map<String, String> reportValues = new java.util.HashMap<>();
        for (HookSpec f : FeatureCatalog.features) {
            boolean enabled = f.defaultEnabled;
            if (store != null) enabled = store.readFlag(f.prefKey, f.defaultEnabled);
            if (!enabled) continue;
            enabledKeys.add(f.prefKey);
            reportValues.put(PREFIX_REG + f.prefKey, reportString(context, PREFIX_REG, f.prefKey));
            reportValues.put(PREFIX_SKIP + f.prefKey, reportString(context, PREFIX_SKIP, f.prefKey));
            reportValues.put(PREFIX_CRIT + f.prefKey, reportString(context, PREFIX_CRIT, f.prefKey));
            reportValues.put(PREFIX_HIT + f.prefKey, String.valueOf(reportHit(context, f.prefKey)));
            reportValues.put(PREFIX_ERR + f.prefKey, String.valueOf(reportError(context, f.prefKey)));
        }
        return countFailed(enabledKeys, reportValues, updatedAt, now);
    }

    /**
     * A feature counts as failed when it is enabled, has some report, and lacks a clean
     * registration. A clean registration is a non-empty reg, crit not "1" and err ≤ 0. Example:
     * reg="ok", err=0 is skipped; reg="ok", err=2 counts; reg empty with hit=5 counts; nothing
     * reported at all is skipped.
     */
    public static int countFailed(java.util.Set<String> enabledKeys, java.util.Map<String, String> reportValues,
                                   long updatedAt, long now) {
        if (enabledKeys == null || reportValues == null) return 0;
        // The window is checked again so that callers passing their own map get the same cutoff.
        if (!AnchorTimeWindow.isWithinSkew(updatedAt, now)) return 0;
        int n = 0;
        for (HookSpec f : FeatureCatalog.features) {
            if (!enabledKeys.contains(f.prefKey)) continue;
            String regStatus = reportValues.get(PREFIX_REG + f.prefKey);
            String skipStatus = reportValues.get(PREFIX_SKIP + f.prefKey);
            String criticalStatus = reportValues.get(PREFIX_CRIT + f.prefKey);
            long hitCount = parseHit(reportValues.get(PREFIX_HIT + f.prefKey));
            long errCount = parseHit(reportValues.get(PREFIX_ERR + f.prefKey));
            boolean isCritical = "1".equals(criticalStatus);
            boolean hasReport = (regStatus != null && !regStatus.isEmpty())
                    || (skipStatus != null && !skipStatus.isEmpty())
                    || isCritical
                    || hitCount > 0 || errCount > 0;
            if (!hasReport) continue;
            if (regStatus != null && !regStatus.isEmpty()
                    && !isCritical
                    && errCount <= 0) continue;
            n++;
        }
        return n;
    }

    /**
     * A null, empty or non-numeric counter reads as 0, so a malformed counter behaves like a
     * missing one.
     */
    private static long parseHit(String v) {
        if (v == null || v.isEmpty()) return 0L;
        try { return Long.parseLong(v); } catch (NumberFormatException e) { return 0L; }
    }

    /**
     * Only the value "1" under this prefix marks a feature as critical in countFailed.
     */
    public static final String PREFIX_CRIT = "crit.";

    /**
     * An unparseable string gives null, and so does null, since Long.parseLong throws
     * NumberFormatException for it.
     */
    private static Long parseLongOrNull(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

                /**
                 * 10 × 60,000 = 600,000 ms, which is ten minutes.
                 */
                public static final long REPORT_TTL_MS = 10 * 60_000L;
    /**
     * call and persist reject any batch with more than this many keys as a whole.
     */
    static final int MAX_ITEMS = 800;

    private static final String TARGET_PACKAGE = "com.baidu.tieba";

        /**
         * Every value this class writes carries this prefix; unprefixed keys that match
         * isReportKey are treated as legacy entries.
         */
        private static final String VALUE_PREFIX = "v:";

            /**
             * Once this marker is stored, clearLegacyKeys does nothing.
             */
            static final String KEY_LEGACY_CLEANUP = "tq_legacy_report_cleanup_v1";

    /**
     * Keys this classifier puts in class 1 (it is built from the hit and err prefixes) are merged
     * as counters by taking the maximum.
     */
    private static final PrefixClassifier MERGE_RULES =
            new PrefixClassifier(new LinkedHashSet<>(Arrays.asList(PREFIX_HIT, PREFIX_ERR)));

    /**
     * Crash text is read from flat keys picked through ReportFormat.CRASH_KEYS.
     */
    private static final ReportFormat CRASH_LAYOUT = ReportFormat.FLAT_KEYS;

    /**
     * Matches feature-prefixed keys, the session and update-time keys and the three crash slots.
     * The key must not be null.
     */
    public static boolean isReportKey(String key) {
        return key.startsWith(PREFIX_REG) || key.startsWith(PREFIX_HIT)
                || key.startsWith(PREFIX_ERR) || key.startsWith(PREFIX_SKIP)
                || key.startsWith(PREFIX_CRIT)
                || "meta.session".equals(key)
                || "meta.updated_at".equals(key)
                || "crash0".equals(key)
                || "crash1".equals(key)
                || "crash2".equals(key);
    }

        /**
         * Only stages removals in the editor; nothing is committed here. It returns true when the
         * removals and the marker were staged, which tells persist that a commit is pending. If
         * reading the marker throws, the scan still runs. If the scan throws, it returns false
         * with no marker, so the next batch tries again.
         */
        public static boolean clearLegacyKeys(SharedPreferences shared,
                                          SharedPreferences.Editor editor) {
        if (shared == null || editor == null) return false;
        try {
            if (shared.getBoolean(KEY_LEGACY_CLEANUP, false)) return false;
        } catch (Throwable e) {
            Log.w(TAG, "legacy cleanup marker read failed", e);
        }
        try {
            for (String k : shared.getAll().keySet()) {
                if (!k.startsWith(VALUE_PREFIX) && isReportKey(k)) {
                    editor.remove(k);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "legacy cleanup scan failed", e);
            return false;
        }
        editor.putBoolean(KEY_LEGACY_CLEANUP, true);
        return true;
    }

        /**
         * An empty batch never counts as rejected: 5 keys with 0 accepted gives true, while 0 keys
         * gives false.
         */
        public static boolean batchEntirelyRejected(int totalKeys, int acceptedCount) {
        return totalKeys > 0 && acceptedCount <= 0;
    }

    /**
     * Removes the prefixed per-feature entries but keeps session, update time and crash slots. The
     * replacement values go into the same editor, so they commit together with the removals.
     */
    private static void clearFeatureData(SharedPreferences shared, SharedPreferences.Editor editor) {
        for (String k : shared.getAll().keySet()) {
            if (k.startsWith(VALUE_PREFIX + PREFIX_REG) || k.startsWith(VALUE_PREFIX + PREFIX_HIT)
                    || k.startsWith(VALUE_PREFIX + PREFIX_ERR) || k.startsWith(VALUE_PREFIX + PREFIX_SKIP)
                    || k.startsWith(VALUE_PREFIX + PREFIX_CRIT)) {
                editor.remove(k);
            }
        }
    }

        /**
         * Works in two phases and commits nothing. Phase one keeps only pairs whose key is
         * non-empty, at most 128 chars and in ReportKeys.current, and whose value is non-null
         * and at most 256 chars. Plain keys repeated in a batch keep their last value.
         * acceptedCount counts every accepted pair, duplicates included. Phase two merges counters
         * with stored values and stages the writes.
         */
        public static int applyEntries(SharedPreferences shared,
                                   SharedPreferences.Editor editor,
                                   String[] keys, String[] values,
                                   boolean sessionChanged) {
        java.util.Map<String, String> legacyEntries = new java.util.LinkedHashMap<>();
        java.util.Map<String, Long> legacyMergeCache = new java.util.HashMap<>();
        int acceptedCount = 0;
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String value = values[i];
            boolean validPair = key != null && !key.isEmpty()
                    && key.length() <= 128
                    && ((Set<?>) ReportKeys.current.value).contains(key)
                    && value != null && value.length() <= 256;
            if (validPair) {
                if ("meta.updated_at".equals(key)) {
                                        // 只放行正数;0/负数/非 long 都拒绝
                    Long parsed = parseLongOrNull(value);
                    if (parsed != null && parsed > 0) {
                        legacyEntries.put(key, Long.toString(parsed));
                        acceptedCount++;
                    }
                } else if (MERGE_RULES.classify(key) == 1) {
                                        // 负数按 0 处理;同 batch 内重复 key 取较大值
                    Long parsed = parseLongOrNull(value);
                    if (parsed != null) {
                        long parsedLong = parsed.longValue();
                        if (parsedLong < 0) parsedLong = 0;
                        Long cached = legacyMergeCache.get(key);
                        if (cached != null) {
                            parsedLong = Math.max(cached.longValue(), parsedLong);
                        }
                        legacyMergeCache.put(key, parsedLong);
                        legacyEntries.put(key, Long.toString(parsedLong));
                        acceptedCount++;
                    }
                } else {
                    legacyEntries.put(key, value);
                    acceptedCount++;
                }
            }
        }
        if (!legacyEntries.isEmpty()) {
            java.util.Map<String, String> payload = new java.util.LinkedHashMap<>();
            java.util.Map<String, Long> mergeSnapshot = new java.util.HashMap<>();
            // With an unchanged session, stored counters (0 when absent) seed the merge. After a
            // session change they were just cleared, so the merge starts from the batch alone.
            if (!sessionChanged) {
                for (String k : legacyEntries.keySet()) {
                    if (MERGE_RULES.classify(k) != 1) continue;
                    long prev = shared.getLong(VALUE_PREFIX + k, 0);
                    mergeSnapshot.put(k, prev);
                    payload.put(VALUE_PREFIX + k, Long.toString(prev));
                }
            }
            PrefixClassifier rules = MERGE_RULES;
            Objects.requireNonNull(rules, "rules");
            // Stored and incoming keys both lose rules.keyPrefix when it is present, so the two
            // loops below meet on the same resolved entry.
            String keyPrefix = rules.keyPrefix;
            java.util.Map<String, String> resolved = new java.util.LinkedHashMap<>();
            // 先放入已存值,去掉存储前缀
            for (java.util.Map.Entry<String, String> entry : payload.entrySet()) {
                String k = entry.getKey();
                if (k == null) continue;
                if (!keyPrefix.isEmpty() && k.startsWith(keyPrefix)) k = k.substring(keyPrefix.length());
                resolved.put(k, entry.getValue());
            }
            // 再合并本次上报:可合并计数取两者较大值,负数按 0
            for (java.util.Map.Entry<String, String> entry : legacyEntries.entrySet()) {
                String k = entry.getKey();
                String incoming = entry.getValue();
                if (k == null || incoming == null) continue;
                if (!keyPrefix.isEmpty() && k.startsWith(keyPrefix)) k = k.substring(keyPrefix.length());
                // Ignored keys are dropped here even though phase one already counted them as
                // accepted.
                if (rules.ignoredKeys.contains(k)) continue;
                // Example: stored "7" with incoming "3" resolves to "7". A negative stored value
                // is clamped to 0 first. With no stored value, the incoming value is kept as it
                // is. An unparseable incoming value leaves the stored one in place.
                if (rules.classify(k) == 1) {
                    String stored = resolved.get(k);
                    Long incomingLong = null;
                    if (!incoming.isEmpty()) {
                        try { incomingLong = Long.parseLong(incoming); } catch (NumberFormatException ignored) {}
                    }
                    if (incomingLong == null) {
                        incoming = null;
                    } else {
                        Long storedLong = null;
                        if (stored != null && !stored.isEmpty()) {
                            try { storedLong = Long.parseLong(stored); } catch (NumberFormatException ignored) {}
                        }
                        if (storedLong != null) {
                            long storedValue = Math.max(storedLong, 0L);
                            long incomingValue = Math.max(incomingLong, 0L);
                            incoming = Long.toString(Math.max(storedValue, incomingValue));
                        }
                    }
                    if (incoming != null) resolved.put(k, incoming);
                } else {
                    resolved.put(k, incoming);
                }
            }
            // Counters are written only when they exceed the snapshot. Example: stored 7 with
            // resolved 7 writes nothing, while resolved 9 puts 9. After a session change prev is
            // 0, so only positive counts are written.
            for (java.util.Map.Entry<String, String> entry : resolved.entrySet()) {
                String k = entry.getKey();
                String resolvedValue = entry.getValue();
                if ("meta.updated_at".equals(k)) {
                    // This value is the positive long validated in phase one, because only the
                    // batch supplies this key.
                    editor.putLong(VALUE_PREFIX + k, Long.parseLong(resolvedValue));
                } else if (MERGE_RULES.classify(k) == 1) {
                    long prev = sessionChanged ? 0L : mergeSnapshot.getOrDefault(k, 0L);
                    long next = Long.parseLong(resolvedValue);
                    if (next > prev) editor.putLong(VALUE_PREFIX + k, next);
                } else {
                    editor.putString(VALUE_PREFIX + k, resolvedValue);
                }
            }
        }
        return acceptedCount;
    }

    /**
     * Returns an empty Bundle for success and null for failure. When nothing was accepted and no
     * marker is pending, it returns an empty Bundle without committing. Otherwise it commits
     * synchronously, and a false result or any exception gives null.
     */
    public static Bundle commitOrNull(SharedPreferences.Editor editor,
                                        int acceptedCount,
                                        boolean needsCommit) {
        if (acceptedCount <= 0 && !needsCommit) return new Bundle();
        boolean ok = false;
        try { ok = editor.commit(); } catch (Throwable ignored) {}
        if (!ok) {
            Log.w(TAG, "report commit failed, accepted=" + acceptedCount + " markerPending=" + needsCommit);
            return null;
        }
        return new Bundle();
    }

        /**
         * Static synchronized, so concurrent batches run one at a time on the class lock. When a
         * batch has several session keys, the last one of at most 256 chars wins; this scan does
         * not check ALLOWED_KEYS.
         */
        public static synchronized Bundle persist(SharedPreferences shared, String[] keys, String[] values) {
        if (shared == null || keys == null || values == null) return null;
        if (keys.length != values.length) return null;
        if (keys.length > MAX_ITEMS) return null;

        String incomingSessionId = null;
        for (int i = 0; i < keys.length; i++) {
            if ("meta.session".equals(keys[i])
                    && values[i] != null && values[i].length() <= 256) {
                incomingSessionId = values[i];
            }
        }
        String existingSessionId = shared.getString(VALUE_PREFIX + "meta.session", null);
        SharedPreferences.Editor editor = shared.edit();

        // session 变化时先清掉旧的特性数据
        boolean needsSessionClear = incomingSessionId != null && !incomingSessionId.isEmpty()
                && !incomingSessionId.equals(existingSessionId);
        // 非空 batch 时清理旧版无前缀字段
        boolean legacyClearAttempted = false;
        // Legacy cleanup runs only for non-empty batches.
        if (keys.length > 0) {
            legacyClearAttempted = clearLegacyKeys(shared, editor);
        }

        if (needsSessionClear) clearFeatureData(shared, editor);

        int acceptedCount = applyEntries(shared, editor, keys, values, needsSessionClear);

        if (batchEntirelyRejected(keys.length, acceptedCount)) {
            Log.w(TAG, "report batch rejected entirely, keys=" + keys.length);
            // 整体被拒时仍提交 legacy marker
            if (legacyClearAttempted) {
                commitOrNull(editor, 0, /* needsCommit= */ true);
            }
            return null;
        }
        return commitOrNull(editor, acceptedCount, legacyClearAttempted);
    }

    /**
     * A missing key or any exception, including a null context, gives 0.
     */
    public static long reportHit(Context context, String feature) {
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getLong(VALUE_PREFIX + PREFIX_HIT + feature, 0L);
        } catch (Throwable e) { return 0L; }
    }

        /**
         * Same rules as reportHit, applied to the error counter.
         */
        public static long reportError(Context context, String feature) {
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getLong(VALUE_PREFIX + PREFIX_ERR + feature, 0L);
        } catch (Throwable e) { return 0L; }
    }

        /**
         * Returns 0 when the context is null, the key is missing or reading fails.
         */
        public static long reportUpdatedAt(Context context) {
        if (context == null) return 0L;
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getLong(VALUE_PREFIX + "meta.updated_at", 0L);
        } catch (Throwable e) { return 0L; }
    }

    /**
     * Uses the same window test as failedFeatureCount, so both agree on whether a report is fresh.
     */
    public static boolean hasFreshReport(Context context) {
        return AnchorTimeWindow.isWithinSkew(reportUpdatedAt(context), System.currentTimeMillis());
    }

    public static String reportString(Context context, String prefix, String feature) {
        if (context == null) return null;
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(VALUE_PREFIX + prefix + feature, null);
        } catch (Throwable e) { return null; }
    }

    /**
     * Only indexes 0–2 map to a crash slot; any other index, or a missing value, gives null.
     */
    public static String reportCrash(Context context, int idx) {
        if (context == null) return null;
        String key = CRASH_LAYOUT == ReportFormat.FLAT_KEYS && idx >= 0 && idx < 3
                ? ReportFormat.CRASH_KEYS[idx] : null;
        if (key == null) return null;
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(VALUE_PREFIX + key, null);
        } catch (Throwable e) { return null; }
    }

                /**
                 * Decisions live in a per-package PeerCheckState held in a shared map. putIfAbsent
                 * makes concurrent first callers share one config. A cached result, allowed or
                 * denied, is reused for ttlMs, and now >= checkedAt forces a recheck if the clock
                 * moved backward. A PackageManager exception returns false without caching, so the
                 * next call asks again.
                 */
                public static boolean isAllowedCaller(Context context, int uid) {
        if (context == null) return false;
        PackageManager packageManager = context.getPackageManager();
        ConcurrentHashMap<String, PeerCheckState> instances = PeerCheckState.INSTANCES;
        PeerCheckState config = instances.get(TARGET_PACKAGE);
        if (config == null) {
            config = new PeerCheckState();
            PeerCheckState existing = instances.putIfAbsent(TARGET_PACKAGE, config);
            if (existing != null) config = existing;
        }
        long now = System.currentTimeMillis();
        // 按 uid 缓存包名校验结果,过期后重新查询
        synchronized (config.lock) {
            PeerDecision cached = config.decisions.get(uid);
            if (cached != null) {
                long checkedAt = cached.checkedAt;
                if (now >= checkedAt && now - checkedAt < config.ttlMs) return cached.allowed;
            }
            boolean allowed = false;
            try {
                String[] packages = packageManager == null ? null : packageManager.getPackagesForUid(uid);
                if (packages != null) {
                    for (String p : packages) {
                        if (config.packageName.equals(p)) {
                            allowed = true;
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                return false;
            }
            config.decisions.put(uid, new PeerDecision(allowed, now));
            return allowed;
        }
    }

    /**
     * The reporter is set up when the provider is created, which can happen before the
     * Application's onCreate.
     */
    @Override public boolean onCreate() {
        ReporterSetup.initReporter(getContext());
        return true;
    }

    @Override
    @android.annotation.SuppressLint("ApplySharedPref")
    public synchronized android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
        Context ctx = getContext();
        if (ctx == null) return null;
        if (!"report".equals(method)) return null;
        if (extras == null) return null;
        if (!isAllowedCaller(ctx, android.os.Binder.getCallingUid())) return null;

        String[] keys = extras.getStringArray("keys");
        String[] values = extras.getStringArray("values");
        if (keys == null || values == null || keys.length != values.length) return null;
        if (keys.length > MAX_ITEMS) return null;

        SharedPreferences shared = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return persist(shared, keys, values);
    }

    /**
     * The other provider operations do nothing: query, insert and getType return null, and delete
     * and update return 0.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    @Override public String getType(Uri uri) { return null; }
}
