/*
 * Shows a diagnostics screen built from the latest hook status reports written elsewhere in the
 * module. rebuild() reads string resources on the UI thread and submits a load to a shared
 * single-thread executor. The static loadSnapshot gathers per-feature registration, hit, error and
 * skip data, the framework API version, the target package version, the anchor state and three
 * crash slots into one DiagnosticsState. The result is posted back to the UI thread, stored only
 * if it belongs to the newest load, and render() then rebuilds the whole screen from it. Copy and
 * export only work once a snapshot is stored; both build text from it through a shared report and
 * format.
 */
package io.github.zallador.tiebaquiet;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.anchors.AnchorGroup;
import app.anchors.AnchorsState;
import app.anchors.ResolvedProfile;

import format.FormatDraft;

import app.anchor.AnchorEntry;
import health.HealthLabels;

import app.load.LoadResult;

import io.github.libxposed.service.XposedService;

import report.DiagnosticsFormat;
import report.DiagnosticsReport;
import report.HitRow;
import report.ReportRow;

import scope.ScopeItem;
import scope.DiagnosticsHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** 当前框架 + 目标版本 + 每个 hook 的注册/命中/错误/跳过状态，以及最近 3 条 crash。 */
public class DiagnosticsFragment extends PreferenceFragmentCompat {
    /**
     * Cap on anchor ids named in one missing-feature row of the health section. With 8 missing
     * ids, 5 are joined and the remaining 3 are reported through the diag_health_missing_more
     * string.
     */
    private static final int MAX_LISTED_ANCHORS = 5;
    /** 单线程后台任务：framework Binder / PackageManager IO 离开主线程。 */
    private static final ExecutorService BG_EXECUTOR =
            Executors.newSingleThreadExecutor(DiagnosticsFragment::newDiagnosticsThread);

    static Thread newDiagnosticsThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "tiebaquiet-diagnostics");
        // Daemon thread, so an idle worker does not keep the process alive. The executor is
        // static, so every fragment instance queues its loads on this one thread in submission
        // order.
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Incremented by each rebuild() and by onDestroyView(). A load result is applied only if the
     * number it captured still equals this field, so older or post-destroy results are dropped.
     */
    private int mLoadGeneration;
    /**
     * Most recently submitted load. A new rebuild cancels it without interrupting; onDestroyView
     * cancels it with an interrupt.
     */
    private Future<?> mLoadFuture;
    /**
     * Time at which the applied snapshot was taken. refreshTime() formats it; it stays 0 until the
     * first snapshot is applied.
     */
    private long mLastRefreshMs;
    /**
     * Last applied snapshot, read by copy and export. It is null until the first load lands, and
     * those actions then start a load instead.
     */
    private DiagnosticsState mSnapshot;
    /**
     * Created in rebuild() before any load is submitted. If it is null, addHealthSection adds
     * nothing and prefix() returns "".
     */
    private HealthLabels mHealthLabels;

    @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager preferenceManager = getPreferenceManager();
        // Starts as an empty screen; rows appear only when render() runs after a load completes.
        PreferenceScreen screen = preferenceManager.createPreferenceScreen(requireContext());
        setPreferenceScreen(screen);
    }

    @Override public void onDestroyView() {
        // Interrupts a load that is still running, since its result can no longer be shown.
        if (mLoadFuture != null) { mLoadFuture.cancel(true); mLoadFuture = null; }
        // Bumping the generation also invalidates a result that is already queued on the UI thread
        // but has not yet run.
        mLoadGeneration++;
        super.onDestroyView();
    }

    /**
     * Every return to the foreground reloads the report, so the screen never shows a snapshot
     * older than the last resume.
     */
    @Override public void onResume() { super.onResume(); rebuild(); }

    public void rebuild() {
        PreferenceScreen screen = getPreferenceScreen();
        // Without a screen or an attached context there is nothing to render into, so no load is
        // started.
        if (screen == null || getContext() == null) return;

        Context appContext = requireContext().getApplicationContext();
        Activity activity = requireActivity();
        // Each load captures its own generation number; the UI callback compares it with the field
        // at delivery time.
        int generation = ++mLoadGeneration;
        // A load already running is allowed to finish; its result is discarded by the generation
        // check.
        if (mLoadFuture != null) mLoadFuture.cancel(false);
        // Resources are resolved here because loadSnapshot is static and runs off the UI thread;
        // it receives only plain strings and the application context.
        String frameworkNotBound = getString(R.string.diag_framework_not_bound);
        String targetNotInstalled = getString(R.string.diag_target_not_installed);
        String category = getString(R.string.diag_health_category);
        String baseline = getString(R.string.diag_health_baseline);
        String verified = getString(R.string.diag_health_verified);
        String unverified = getString(R.string.diag_health_unverified);
        String singleTable = getString(R.string.diag_health_single_table);
        getString(R.string.diag_health_missing_row);
        getString(R.string.diag_health_missing_more);
        String allAvailable = getString(R.string.diag_health_all_available);
        String prefixReview = getString(R.string.diag_health_prefix_review);
        String prefixMissed = getString(R.string.diag_health_prefix_missed);
        mHealthLabels = new HealthLabels(category, baseline, verified, unverified, singleTable, allAvailable,
                prefixReview, prefixMissed);

        mLoadFuture = BG_EXECUTOR.submit(() -> {
            // "?" is the label shown when querying the framework service throws.
            DiagnosticsState snapshot = loadSnapshot(appContext, frameworkNotBound, targetNotInstalled, "?");
            // Uses the activity captured at submit time; the check below also rejects delivery if
            // the fragment has moved to another activity.
            activity.runOnUiThread(() -> {
                // 只接受最新一轮、且仍附着在同一 Activity 上的结果
                if (generation == mLoadGeneration && isAdded() && getActivity() == activity) {
                    mSnapshot = snapshot;
                    mLastRefreshMs = snapshot.refreshedAtMs;
                    render(screen, snapshot);
                }
            });
        });
    }

    // --- 数据层：静态方法，不引用 Fragment 字段。 ---

    private static DiagnosticsState loadSnapshot(Context appContext, String framework, String target, String unknown) {
        // Becomes refreshedAtMs, the time shown in the header and on the refresh row.
        long now = System.currentTimeMillis();
        // Freshness gates every feature: with a stale report no feature counts as reported,
        // whatever counters remain.
        boolean reportFresh = StatusProvider.hasFreshReport(appContext);
        Map<String, HookStatus> statuses = new HashMap<>();
        boolean anyReported = false;
        // Reads each feature's registration and skip strings and its hit and error counters by
        // prefKey. The map is keyed the same way, so render and the report look up statuses by
        // prefKey.
        for (HookSpec feature : FeatureCatalog.features) {
            String key = feature.prefKey;
            String reg = StatusProvider.reportString(appContext, "reg.", key);
            long hit = StatusProvider.reportHit(appContext, key);
            long error = StatusProvider.reportError(appContext, key);
            String skip = StatusProvider.reportString(appContext, "skip.", key);
            boolean reported = reportReported(reg, skip, hit, error, reportFresh);
            statuses.put(key, new HookStatus(reg, skip, hit, error, reported));
            if (reported) anyReported = true;
        }
        String version = AppVersions.loadVersion(appContext).version;

        // Gives the not-bound label when no service is held, and the unknown label if the query
        // throws.
        String frameworkVersion = queryFrameworkApi(framework, unknown);

        // 先查目标包信息，再用 versionName/versionCode 加载锚点状态；每次刷新都重新加载。
        KeyTimestamp targetInfo = queryTargetInfo(appContext);
        // For versionName "1.2" and code 42 this gives "1.2 (42)". When the package is missing,
        // the not-installed label is shown and the anchors load with a null name and code -1.
        String targetVersion = targetInfo != null ? formatTargetVersion(targetInfo.key, targetInfo.timestamp) : target;
        String targetVersionName = targetInfo != null ? targetInfo.key : null;
        long targetVersionCode = targetInfo != null ? targetInfo.timestamp : -1L;
        AnchorsState anchors = AnchorsState.load(DiagnosticsFragment.class.getClassLoader(), targetVersionCode,
                targetVersionName);

        // Always three entries, with absent slots stored as "", so index i stays aligned with
        // crash slot i for crashText's "crash<i>" labels.
        List<String> crashes = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            String crash = StatusProvider.reportCrash(appContext, i);
            crashes.add(crash == null ? "" : crash);
        }
        return new DiagnosticsState(now, version, frameworkVersion, targetVersion, targetVersionName,
                targetVersionCode, anchors, statuses, anyReported, Collections.unmodifiableList(crashes));
    }

    /** 格式：versionName (versionCode)，versionName 为空时显示 ?。 */
    public static String formatTargetVersion(String versionName, long versionCode) {
        // A null name with code 5 gives "? (5)".
        return (versionName != null ? versionName : "?") + " (" + versionCode + ")";
    }

    private static String queryFrameworkApi(String framework, String unknown) {
        try {
            XposedService service = XposedServiceState.serviceRef.get();
            // A bound service yields its API version number as text; a null service yields the
            // not-bound label.
            return service != null ? String.valueOf(service.getApiVersion()) : framework;
        } catch (Throwable ignored) {
            return unknown;
        }
    }

    /** 贴吧的 versionName + versionCode；未安装或查询失败时返回 null。 */
    public static KeyTimestamp queryTargetInfo(Context appContext) {
        try {
            // Looks up the target package with no extra flags; a missing package throws and lands
            // in the outer catch.
            PackageInfo info = appContext.getPackageManager().getPackageInfo("com.baidu.tieba", 0);
            // The int code is read first as a fallback, because getLongVersionCode exists only
            // from API 28; on older systems the inner catch keeps this value.
            long versionCode = info.versionCode;
            try {
                versionCode = info.getLongVersionCode();
            } catch (Throwable ignored) {
            }
            return new KeyTimestamp(info.versionName, versionCode);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Overload for callers without an error counter; it treats the error count as 0.
     */
    public static boolean reportReported(String reg, String skip, long hit, boolean fresh) {
        return reportReported(reg, skip, hit, 0L, fresh);
    }

    /** 只有新鲜的报告、且至少有一项注册/跳过/命中/错误记录时才算已上报。 */
    public static boolean reportReported(String reg, String skip, long hit, long error, boolean fresh) {
        if (!fresh) {
            return false;
        }
        // && binds tighter than ||, so each clause is one non-empty or positive test. Example:
        // fresh, reg "", skip null, hit 0 and error 2 gives true.
        return reg != null && !reg.isEmpty() || skip != null && !skip.isEmpty() || hit > 0L || error > 0L;
    }

    /** 已上报且命中次数大于 0。 */
    public static boolean isRecentHit(boolean reported, long hit) {
        return reported && hit > 0L;
    }

    // --- 渲染层：纯副作用，每次 rebuild 整屏重建。 ---

    private void render(PreferenceScreen screen, DiagnosticsState state) {
        // The screen is cleared first, so repeated refreshes replace rows instead of stacking
        // them.
        screen.removeAll();
        Preference header = new Preference(requireContext(), null);
        header.setTitle(R.string.diag_title);
        header.setSummary(getString(R.string.diag_header, refreshTime()) + "\n" + getString(R.string.diag_hint));
        header.setSelectable(false);
        screen.addPreference(header);
        // The empty-state row appears only when no feature reported and all three crash slots are
        // empty.
        if (!state.anyReported && crashText(state.crashes).isEmpty()) {
            Preference empty = new Preference(requireContext(), null);
            empty.setKey("diagnostics_empty");
            empty.setTitle(R.string.diag_empty_title);
            empty.setSummary(R.string.diag_empty_summary);
            empty.setSelectable(false);
            screen.addPreference(empty);
        }
        addHealthSection(screen, state);
        // Groups follow the order of FeatureCatalog.categories; within a group, features keep
        // catalog order. A group header is added even when no feature belongs to it.
        for (HookCategory category : FeatureCatalog.categories) {
            PreferenceCategory group = new PreferenceCategory(requireContext(), null);
            group.setTitle(groupTitle(category));
            screen.addPreference(group);
            List<HookSpec> inCategory = new ArrayList<>();
            for (HookSpec feature : FeatureCatalog.features) {
                if (feature.category == category) {
                    inCategory.add(feature);
                }
            }
            for (HookSpec feature : inCategory) {
                // The snapshot holds a status for every catalog feature; summary() still handles
                // null by showing the no-data text.
                group.addPreference(row(feature, state.statuses.get(feature.prefKey), state));
            }
        }
        addCrashSection(screen, state.crashes);

        Preference rebuild = new Preference(requireContext(), null);
        rebuild.setTitle(R.string.diag_refresh);
        // The summary shows the time of the snapshot currently displayed, not the time of the tap.
        rebuild.setSummary(getString(R.string.diag_refresh_summary, refreshTime()));
        rebuild.setOnPreferenceClickListener((preference) -> {
            rebuild();
            return true;
        });
        screen.addPreference(rebuild);

        Preference copy = new Preference(requireContext(), null);
        copy.setTitle(R.string.diag_copy);
        copy.setSummary(R.string.diag_copy_summary);
        copy.setOnPreferenceClickListener((preference) -> {
            copyDiagnostics();
            return true;
        });
        screen.addPreference(copy);

        Preference export = new Preference(requireContext(), null);
        export.setTitle(R.string.diag_export_title);
        export.setSummary(R.string.diag_export_summary);
        export.setOnPreferenceClickListener((preference) -> {
            exportDiagnostics();
            return true;
        });
        screen.addPreference(export);
    }

    private Preference row(HookSpec feature, HookStatus status, DiagnosticsState s) {
        Preference preference = new Preference(requireContext(), null);
        // Row keys are "diag_" plus the feature's prefKey, distinct from the health-section keys.
        preference.setKey("diag_".concat(feature.prefKey));
        preference.setTitle(feature.hookName + "  " + getString(feature.minVersion));
        preference.setSummary(summary(feature, status, s));
        preference.setSelectable(false);
        return preference;
    }

    private void addCrashSection(PreferenceScreen screen, List<String> crashes) {
        PreferenceCategory category = null;
        // Reads at most three slots. The category is created lazily on the first non-empty entry,
        // so no empty crash header appears.
        for (int i = 0; i < crashes.size() && i < 3; i++) {
            String entry = crashes.get(i);
            if (entry == null || entry.isEmpty()) continue;
            if (category == null) {
                category = new PreferenceCategory(requireContext(), null);
                category.setTitle(R.string.diag_crash_category);
                screen.addPreference(category);
            }
            category.addPreference(crashRow(entry));
        }
    }

    /** 条目格式为 "时间戳|内容"；时间戳无法解析时整条显示。 */
    private Preference crashRow(String entry) {
        Preference row = new Preference(requireContext(), null);
        // separator > 0 requires a non-empty prefix. "123|boom" gives a time title formatted from
        // 123 ms and the summary "boom"; "|boom" shows the whole entry as both title and summary.
        int separator = entry.indexOf('|');
        String title;
        String summary;
        if (separator > 0) {
            try {
                long timestamp = Long.parseLong(entry.substring(0, separator));
                title = DateFormat.getTimeFormat(requireContext()).format(new Date(timestamp));
                summary = entry.substring(separator + 1);
            } catch (NumberFormatException ignored) {
                title = entry;
                summary = entry;
            }
        } else {
            title = entry;
            summary = entry;
        }
        row.setTitle(title);
        row.setSummary(summary);
        row.setSelectable(false);
        return row;
    }

    /**
     * Joins non-empty slots as "crash<i> <entry>\n", using the original slot index. For example,
     * slot 0 empty and slot 1 "x" gives "crash1 x\n". An empty result means there are no crashes.
     */
    private static String crashText(List<String> crashes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < crashes.size() && i < 3; i++) {
            String entry = crashes.get(i);
            if (entry != null && !entry.isEmpty()) {
                text.append("crash");
                text.append(i);
                text.append(' ');
                text.append(entry);
                text.append('\n');
            }
        }
        return text.toString();
    }

    // --- 文本格式层：复制和导出共用同一份报告和格式。 ---

    /** 复制和导出共用的文案与格式。 */
    private DiagnosticsFormat diagnosticsFormat() {
        String features = getString(R.string.diag_section_features);
        String hits = getString(R.string.diag_section_hits);
        String crashes = getString(R.string.diag_section_crashes);
        String empty = getString(R.string.diag_no_data);
        FormatDraft draft = new FormatDraft(0);
        // Null resources become "", so the isEmpty checks in the text builders never meet null.
        draft.sectionFeatures = features == null ? "" : features;
        draft.sectionHits = hits == null ? "" : hits;
        draft.sectionCrashes = crashes == null ? "" : crashes;
        draft.emptyMessage = empty == null ? "" : empty;
        String crashHeader = getString(R.string.diag_crash_header);
        draft.crashHeader = crashHeader == null ? "" : crashHeader;
        // Positional patterns. A feature line takes hook name, min-version text and summary; a hit
        // line takes hook name, min-version text and hit count.
        draft.featureLine = "%1$s %2$s: %3$s";
        draft.hitLine = "%1$s %2$s: hit %3$d";
        // Taken unformatted so its placeholder survives; the text builders later format it with
        // the refresh time.
        String exportHeader = getText(R.string.diag_header).toString();
        draft.exportHeader = exportHeader == null ? "" : exportHeader;
        draft.compactEnabled = false;
        // The trailing space separates each label from the value appended after it.
        draft.exportSystem = getString(R.string.diag_export_system) + " ";
        draft.exportFramework = getString(R.string.diag_export_framework) + " ";
        draft.exportTarget = getString(R.string.diag_export_target) + " ";
        return new DiagnosticsFormat(draft);
    }

    // --- 交互层：复制/导出基于当前快照。 ---

    private void copyDiagnostics() {
        // With no snapshot yet, this starts a load and shows a message; nothing is copied, and the
        // user has to tap again once the load finishes.
        if (mSnapshot == null) {
            rebuild();
            Toast.makeText(requireContext(), getString(R.string.diag_empty, getString(R.string.app_target_name)), Toast.LENGTH_SHORT).show();
            return;
        }
        // Built from the stored snapshot, so it matches what is on screen rather than running a
        // new load.
        final String text = buildClipboardText(mSnapshot);
        try {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // getSystemService may return null; in that case the copy is only logged as skipped.
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("diagnostics", text));
                Toast.makeText(requireContext(), R.string.diag_copied, Toast.LENGTH_SHORT).show();
            } else {
                Log.w("TiebaQuiet", "copy diagnostics skipped: clipboard service unavailable");
            }
        } catch (Throwable throwable) {
            // Failures are logged only; the user sees no toast.
            Log.w("TiebaQuiet", "copy diagnostics failed", throwable);
        }
    }

    // --- 文本格式层（剪贴板）。 ---

    private String buildClipboardText(DiagnosticsState s) {
        // Report and format are rebuilt on each call, so current resource strings are used.
        DiagnosticsReport report = diagnosticsReport(s);
        DiagnosticsFormat format = diagnosticsFormat();
        Objects.requireNonNull(report, "report");
        String refreshed = report.refreshTime;
        String crashes = report.crashText;
        Objects.requireNonNull(format, "format");
        StringBuilder text = new StringBuilder();
        // Unlike buildExportText, this method adds no system, framework or target lines and no hit
        // section of its own, and writes the crash section only when crashes exist.
        DiagnosticsHelpers.appendHeader(text, report, format, true);
        if (!refreshed.isEmpty()) {
            String header = format.exportHeader;
            // exportHeader is used as a format pattern with the refresh time as its only argument;
            // an empty pattern leaves just the raw time.
            text.append(!header.isEmpty() ? String.format(Locale.ROOT, header, refreshed) : refreshed);
            text.append('\n');
        }
        DiagnosticsHelpers.appendFeatureRows(text, report, format);
        if (!crashes.isEmpty()) {
            DiagnosticsHelpers.appendSection(text, format.crashHeader, false);
            text.append(crashes);
            // Guarantees the text ends with a newline whatever the crash text holds.
            if (!crashes.endsWith("\n")) {
                text.append('\n');
            }
        }
        return text.toString();
    }

    /**
     * Produces one row per catalog feature using the same summary as the screen, plus hit rows
     * only for features that are reported and have hits above 0. The refresh time comes from
     * mLastRefreshMs, which is set together with mSnapshot.
     */
    private DiagnosticsReport diagnosticsReport(DiagnosticsState data) {
        List<ReportRow> features = new ArrayList<>();
        List<HitRow> hits = new ArrayList<>();
        for (HookSpec feature : FeatureCatalog.features) {
            String minVersion = getString(feature.minVersion);
            String summary = summary(feature, data.statuses.get(feature.prefKey), data);
            features.add(new ReportRow(feature.hookName, minVersion, summary));
            HookStatus status = data.statuses.get(feature.prefKey);
            boolean reported = status != null && status.reported;
            long hit = status != null ? status.hit : 0L;
            if (isRecentHit(reported, hit)) {
                hits.add(new HitRow(feature.hookName, minVersion, hit));
            }
        }

        // Build.VERSION.SDK_INT fills the API level printed in the export.
        return new DiagnosticsReport(getString(R.string.app_name), data.moduleVersion,
                Build.VERSION.SDK_INT, data.frameworkVersion, data.targetVersion, refreshTime(),
                features, hits, crashText(data.crashes));
    }

    private void exportDiagnostics() {
        if (mSnapshot == null) {
            // Same fallback as copy: start a load, show a message and export nothing this time.
            rebuild();
            Toast.makeText(requireContext(), getString(R.string.diag_empty, getString(R.string.app_target_name)), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, buildExportText(mSnapshot));
            // The share intent goes through a chooser. Any failure, such as no activity accepting
            // it, is turned into a toast.
            startActivity(Intent.createChooser(send, getString(R.string.diag_export_title)));
        } catch (Throwable throwable) {
            Toast.makeText(requireContext(), R.string.diag_export_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Output order: header, then system, framework and target lines, refresh time, feature
     * section, feature rows, hit section, crash section. The hit and crash headings are always
     * written; when a section has no entries, the no-data message fills it.
     */
    private String buildExportText(DiagnosticsState s) {
        DiagnosticsReport report = diagnosticsReport(s);
        DiagnosticsFormat format = diagnosticsFormat();
        Objects.requireNonNull(report, "report");
        List<HitRow> hits = report.hits;
        String crashes = report.crashText;
        Objects.requireNonNull(format, "format");
        String sectionCrashes = format.sectionCrashes;
        String emptyMessage = format.emptyMessage;
        String sectionFeatures = format.sectionFeatures;
        StringBuilder text = new StringBuilder();
        DiagnosticsHelpers.appendHeader(text, report, format, false);
        text.append(format.exportSystem + report.systemVersion + " (API " + report.apiLevel + ")");
        text.append('\n');
        text.append(format.exportFramework);
        text.append(report.frameworkVersion);
        text.append('\n');
        text.append(format.exportTarget);
        text.append(report.targetVersion);
        text.append('\n');
        String refreshed = report.refreshTime;
        if (!refreshed.isEmpty()) {
            String header = format.exportHeader;
            text.append(!header.isEmpty() ? String.format(Locale.ROOT, header, refreshed) : refreshed);
            text.append('\n');
        }
        if (!sectionFeatures.isEmpty()) {
            DiagnosticsHelpers.appendSection(text, sectionFeatures, format.compactEnabled);
        }
        DiagnosticsHelpers.appendFeatureRows(text, report, format);
        String sectionHits = format.sectionHits;
        if (!hits.isEmpty()) {
            DiagnosticsHelpers.appendSection(text, sectionHits, true);
            for (HitRow hit : hits) {
                text.append(String.format(Locale.ROOT, format.hitLine, hit.hookName, hit.title, hit.hit));
                text.append('\n');
            }
        } else {
            DiagnosticsHelpers.appendSection(text, sectionHits, true);
            text.append(emptyMessage);
            text.append('\n');
        }
        if (!crashes.isEmpty()) {
            DiagnosticsHelpers.appendSection(text, sectionCrashes, true);
            text.append(crashes);
            if (!crashes.endsWith("\n")) {
                text.append('\n');
            }
        } else {
            DiagnosticsHelpers.appendSection(text, sectionCrashes, true);
            text.append(emptyMessage);
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * For each catalog feature, collects the anchor ids its active profile lacks. It then replaces
     * any previous health category, adds a baseline row, adds one row per feature with gaps, and
     * adds an all-available row when no feature has gaps.
     */
    private void addHealthSection(PreferenceScreen screen, DiagnosticsState s) {
        HealthLabels labels = mHealthLabels;
        // Without labels there is nothing to write, so the section is omitted.
        if (labels == null) return;
        AnchorsState anchors = s.anchors;
        List<HookSpec> features = FeatureCatalog.features;
        int limit = Integer.MAX_VALUE;
        List<AnchorGroup> listed = new ArrayList<>();
        int missingCount = 0;
        if (features != null) {
            for (HookSpec feature : features) {
                // A null or empty result means the feature has no gaps and is not counted.
                List<String> missingIds = feature != null ? acceptEntry(anchors, feature) : null;
                if (missingIds != null && !missingIds.isEmpty()) {
                    missingCount++;
                    if (listed.size() < limit) {
                        listed.add(new AnchorGroup(feature.hookName, missingIds));
                    }
                }
            }
        }
        List<AnchorGroup> missingFeatures = Collections.unmodifiableList(listed);
        boolean hasMore = missingCount > listed.size();
        boolean noneMissing = missingCount == 0;
        if (screen == null) return;
        Context c = screen.getContext();
        // Found and removed by key, so calling this twice on one screen does not duplicate the
        // section.
        Preference previous = screen.findPreference("core_ui_diag_health");
        if (previous != null) {
            screen.removePreference(previous);
        }
        PreferenceCategory health = new PreferenceCategory(c, null);
        health.setKey("core_ui_diag_health");
        health.setTitle(labels.category);
        health.setSelectable(false);
        health.setPersistent(false);
        screen.addPreference(health);
        Preference status = new Preference(c, null);
        status.setKey("core_ui_diag_health_baseline");
        // Uses the resolved profile when one exists, otherwise the built-in baseline.
        AnchorEntry entry = queryAnchorEntry(anchors, s);
        baseline(status, labels.baseline, entry, labels.verified, labels.unverified, labels.singleTable);
        status.setSelectable(false);
        status.setPersistent(false);
        health.addPreference(status);
        for (AnchorGroup feature : missingFeatures) {
            Preference missing = new Preference(c, null);
            missing.setKey("core_ui_diag_health_".concat(feature.name));
            StringBuilder keys = new StringBuilder();
            int shown = 0;
            // Joins at most MAX_LISTED_ANCHORS ids with ", ".
            for (Object key : feature.keys) {
                if (shown >= MAX_LISTED_ANCHORS) {
                    break;
                }
                if (shown > 0) {
                    keys.append(", ");
                }
                keys.append(key);
                shown++;
            }
            // With keyCount 7, five ids are shown, followed by the more-text formatted with 2.
            if (feature.keyCount > MAX_LISTED_ANCHORS) {
                keys.append(' ');
                keys.append(getString(R.string.diag_health_missing_more, feature.keyCount - MAX_LISTED_ANCHORS));
            }
            // The row text fills diag_health_missing_row with the hook name, the count and the
            // joined ids.
            missing(missing, getString(R.string.diag_health_missing_row, feature.name, feature.keyCount, keys));
            missing.setSelectable(false);
            missing.setPersistent(false);
            health.addPreference(missing);
        }
        // The all-available row appears only when no feature had gaps and its label is non-empty.
        if (!hasMore && noneMissing) {
            String allAvailable = labels.allAvailable;
            if (allAvailable != null && !allAvailable.isEmpty()) {
                Preference all = new Preference(c, null);
                all.setKey("core_ui_diag_health_all");
                missing(all, allAvailable);
                all.setSelectable(false);
                all.setPersistent(false);
                health.addPreference(all);
            }
        }
    }

    /** 健康度基线行：用 entry 的版本与校验状态填充 baseline 模板。 */
    private static void baseline(Preference preference, String baseline, AnchorEntry entry,
            String verified, String unverified, String singleTable) {
        String version = entry.name;
        // Picks the verification text. A non-strict entry gives the single-table label; a strict,
        // enabled entry gives verified; a strict entry that is not enabled gives unverified
        // formatted with the version name.
        String verification = !entry.strict
                ? singleTable
                : entry.enabled ? verified : String.format(Locale.ROOT, unverified, version);
        String src = entry.source != null ? entry.source : "?";
        // Template arguments in order: version name, timestamp, source or "?", expiry,
        // verification text.
        String summary = String.format(Locale.ROOT, baseline,
                version, entry.timestamp, src, entry.expiry, verification);
        DiagnosticsHelpers.markdown(preference, summary);
    }

    /** 健康度缺失行：设置已格式化的文本。 */
    private static void missing(Preference preference, String text) {
        DiagnosticsHelpers.markdown(preference, text);
    }

    /** 有已解析的锚点配置时用它，否则回退到内置基线。 */
    private static AnchorEntry queryAnchorEntry(AnchorsState anchors, DiagnosticsState s) {
        // A profile is used only when a config exists and the holder yields a non-null resolved
        // profile. Otherwise the fixed built-in name and code are used, with both boolean
        // arguments false.
        if (anchors.hasConfig()) {
            LoadResult holder = anchors.state;
            ResolvedProfile profile = holder == null ? null : holder.value;
            if (profile != null) {
                return new AnchorEntry(profile.name, profile.versionCode, anchors.isActive(), true,
                        s.targetVersionName, s.targetVersionCode);
            }
        }
        return new AnchorEntry("22.15.5.0", 370083072L, false, false, s.targetVersionName, s.targetVersionCode);
    }

    /** 该功能在当前锚点配置中缺失的锚点 id；没有锚点状态时返回 null。 */
    private static List<String> acceptEntry(AnchorsState anchors, ScopeItem feature) {
        // Null anchors give null. A null feature or no config gives an empty list, so that feature
        // counts as having no gaps; otherwise the result is a new list copied from the set of
        // missing ids.
        if (anchors == null) return null;
        Set<String> missing;
        if (feature == null || !anchors.hasConfig()) {
            missing = Collections.emptySet();
        } else {
            LoadResult holder = anchors.state;
            missing = DiagnosticsHelpers.missingIds(holder != null ? holder.value : null,
                    AnchorsState.anchorIdsFor(feature));
        }
        return new ArrayList<>(missing);
    }

    private String summary(HookSpec feature, HookStatus status, DiagnosticsState s) {
        // Unreported features show only the no-data text, so stale counters never reach the screen
        // or the report.
        if (status == null || !status.reported) return getString(R.string.diag_no_data);
        boolean registered = status.registration != null && !status.registration.isEmpty();
        boolean skipped = status.skip != null && !status.skip.isEmpty();
        String none = getString(R.string.diag_no_data);
        // Example: registration "ok", hit 3, error 0, skip "" gives prefix + "registered · hit 3 ·
        // skip " + the no-data text. The err part is added only when error is above 0.
        StringBuilder line = new StringBuilder(prefix(feature, s))
                .append(registered ? "registered" : none)
                .append(" \u00b7 hit ").append(status.hit);
        if (status.error > 0) line.append(" \u00b7 err ").append(status.error);
        return line.append(" \u00b7 skip ").append(skipped ? status.skip : none).toString();
    }

    private String prefix(HookSpec feature, DiagnosticsState s) {
        HealthLabels labels = mHealthLabels;
        if (labels == null) return "";
        AnchorsState anchors = s.anchors;
        boolean configured = anchors.hasConfig();
        boolean strict = anchors.isActive();
        boolean anchorHealthy;
        // Uses the same missing-id test as acceptEntry. Missing anchors give the missed prefix; a
        // config that exists but is not active gives the review prefix; otherwise there is no
        // prefix.
        if (feature == null || !anchors.hasConfig()) {
            anchorHealthy = true;
        } else {
            LoadResult holder = anchors.state;
            anchorHealthy = DiagnosticsHelpers.missingIds(holder == null ? null : holder.value,
                    AnchorsState.anchorIdsFor(feature)).isEmpty();
        }
        if (!anchorHealthy) return labels.prefixMissed;
        if (configured && !strict) return labels.prefixReview;
        return "";
    }

    /** 上次刷新时间，按系统时间格式显示。 */
    private String refreshTime() {
        // Time-only system format, so the date of the snapshot is not shown.
        return DateFormat.getTimeFormat(requireContext()).format(new Date(mLastRefreshMs));
    }

    private int groupTitle(HookCategory category) {
        switch (category) {
            // Any category not listed here falls through to the group_ex title.
            case AD: return R.string.group_ad;
            case UI: return R.string.group_ui;
            case EN: return R.string.group_en;
            case PV: return R.string.group_pv;
            default: return R.string.group_ex;
        }
    }

}
