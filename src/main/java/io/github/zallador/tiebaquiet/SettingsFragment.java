/*
 * Builds the settings screen: one switch per feature, a status card, a warning banner, and entries
 * for sign-in, reset, diagnostics and about. refresh() runs on every resume. It bumps
 * mLoadGeneration and submits loadState to the single background executor; loadState reads every
 * flag, the target version, the failure count, the service state and the anchor state, then posts
 * applyLoadedState to the main thread, which drops results from an older generation. A switch
 * toggle records a pending value and queues the write on the store's executor; onFlagWritten tags
 * successful writes with a rising token, so a reload started earlier cannot overwrite them with a
 * stale stored value. Sign-in is a chain of background and main-thread hops: read the switch,
 * launch the target, then wait a fixed delay or poll the report timestamp before broadcasting,
 * with each hop checking mSignGeneration. onDestroyView invalidates both generations.
 */
package io.github.zallador.tiebaquiet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.anchors.AnchorsState;
import app.anchors.ResolvedProfile;

import io.github.libxposed.service.XposedService;

import scope.DiagnosticsHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SettingsFragment extends PreferenceFragmentCompat {
    private static final String TAG = "TiebaQuiet";
    /**
     * updateBanner shows the failure banner once the failed-feature count reaches this value, so
     * one failure shows nothing and two or more do.
     */
    private static final int FAILED_BANNER_THRESHOLD = 2;
    private static final String TARGET = "com.baidu.tieba";
    /**
     * Used in the footer text and, when anchors are inactive, compared with the installed version
     * to decide on the version banner.
     */
    private static final String TARGET_VERSION = "22.15.5.0";

    /**
     * Results of signBroadcastStep: WAIT polls again after SIGN_POLL_INTERVAL_MS, READY broadcasts
     * after that same interval, and TIMEOUT broadcasts with no delay.
     */
    static final int SIGN_STEP_WAIT = 0;
    static final int SIGN_STEP_READY = 1;
    static final int SIGN_STEP_TIMEOUT = 2;

    /** 单线程后台执行器（daemon），承接刷新、签到轮询等非主线程工作。 */
    private static final ExecutorService BG_EXECUTOR =
            Executors.newSingleThreadExecutor(SettingsFragment::newSettingsThread);

    static Thread newSettingsThread(Runnable runnable) {
        // One daemon thread runs refreshes, launch lookups and sign polls one at a time in
        // submission order, and does not keep the process alive.
        Thread thread = new Thread(runnable, "tiebaquiet-settings-bg");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Written only by targetVersion on the background thread; stays -1 until a query returns a
     * non-negative code.
     */
    private long mTargetVersionCode = -1L;
    /** 目标应用版本名；查询失败时保留上一次的结果。 */
    private String mTargetVersion;

    /**
     * Replaced only in the main-thread half of loadState, and only when the result is not stale.
     */
    private ConfigStore mStore;
    /** 创建 mStore 时对应的服务实例；服务变化后 mStore 不再复用。 */
    private XposedService mStoreService;
    /** 已确认写入的开关值及其写入序号。 */
    private final Map<String, FlagSnapshot> mConfirmedWrites = new HashMap<>();
    /** 尚未完成的写入（按 key 只保留最新值），存在时优先用它渲染开关。 */
    private final Map<String, Boolean> mPendingWrites = new HashMap<>();
    /**
     * Incremented once per successful write; refresh copies it as pendingSnapshot, so a confirmed
     * write with a larger token is newer than the load that read the store.
     */
    private long mWriteToken;

    /**
     * Blocks re-entry into triggerSignIn; cleared by finishSignChain or onDestroyView.
     */
    private boolean mSignInProgress;
    /**
     * Set by performReset and cleared in onResetResult; while set, extra clicks and confirmations
     * are ignored.
     */
    private boolean mResetInProgress;
    /** 每次 refresh() 自增；后台结果回到主线程时与之比对，不匹配即丢弃。 */
    private int mLoadGeneration;
    /** 进入页面后等待服务连接的超时时间。 */
    private static final long STATUS_CONNECT_TIMEOUT_MS = 5000;

    /**
     * Latest submitted load, kept so a new refresh or onDestroyView can cancel it.
     */
    private Future<?> mLoadFuture;

    /** 签到流程代次。每次 triggerSignIn 自增，离开页面时也自增；
     *  异步回调回到主线程前比对，不匹配即丢弃。 */
    private int mSignGeneration;
    /**
     * Bound to the main looper, and every sign-in delay is posted here, so onDestroyView can drop
     * all of them in one call.
     */
    private final Handler mSignHandler = new Handler(Looper.getMainLooper());

    /**
     * The 25 s deadline for polling, the 500 ms poll interval, and the 1.2 s delay used when the
     * target was already running.
     */
    private static final long SIGN_BROADCAST_TIMEOUT_MS = 25000;
    private static final long SIGN_POLL_INTERVAL_MS = 500;
    private static final long SIGN_BROADCAST_DELAY_MS = 1200;

    private final Handler mStatusTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the posted timeout.
     */
    private final Runnable mStatusTimeoutRunnable = this::onStatusConnectTimeout;
    /** 服务连接是否已超时；onViewCreated 时重置。 */
    private boolean mConnectTimedOut;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Features are bound first, and all rows start disabled until the first load reports a
        // usable config.
        setPreferencesFromResource(R.xml.prefs, rootKey);
        bindFeatures();
        bindWarningBanner();
        bindPages();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mConnectTimedOut = false;
        // Removing before posting leaves only one pending timeout when the view is recreated.
        mStatusTimeoutHandler.removeCallbacks(mStatusTimeoutRunnable);
        // If no service is bound 5 s after the view appears, the status card switches to
        // unconnected.
        mStatusTimeoutHandler.postDelayed(mStatusTimeoutRunnable, STATUS_CONNECT_TIMEOUT_MS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the page comes back, for example after returning from a secondary page
        // or from the target app.
        refresh();
    }

    @Override
    public void onDestroyView() {
        mStatusTimeoutHandler.removeCallbacks(mStatusTimeoutRunnable);
        // 取消在途的后台读取，并让已出队任务的主线程回调失效。
        if (mLoadFuture != null) {
            // Cancelling alone is not enough, because a task may already have queued its
            // main-thread callback; the generation bump below discards that callback.
            mLoadFuture.cancel(true);
            mLoadFuture = null;
        }
        mLoadGeneration++;
        // 同理让在途的签到流程失效。
        mSignGeneration++;
        mSignInProgress = false;
        // Drops pending delayed broadcasts and poll reposts of the chain being abandoned.
        mSignHandler.removeCallbacksAndMessages(null);
        // A write that finishes later finds no pending entry, so it only records its confirmation
        // and shows no toast.
        mPendingWrites.clear();
        super.onDestroyView();
    }

    private static boolean isTargetRunning() {
        try {
            // Any failure reads as not running, so launchTarget then takes the polling path.
            return XposedServiceState.queryServiceState().running;
        } catch (Throwable t) {
            Log.w(TAG, "query running targets failed", t);
            return false;
        }
    }

    /** 后台线程：取得目标应用的启动 Intent，再回主线程启动并安排签到广播。 */
    private void launchTarget(Context ctx, Activity act, int myGen, long launchAt) {
        Intent intent = null;
        try {
            // Looked up on the background thread; stays null on exception or when the package has
            // no launch intent.
            intent = ctx.getPackageManager().getLaunchIntentForPackage(TARGET);
        } catch (Throwable t) {
            Log.w(TAG, "getLaunchIntent failed", t);
        }
        final Intent launch = intent;
        // Sampled before the launch, so it reflects whether the target was already running.
        final boolean targetRunning = isTargetRunning();
        act.runOnUiThread(() -> {
            // Drops the result if a newer chain started, the fragment detached, or the activity
            // changed.
            if (!signChainActive(myGen, mSignGeneration, isAdded(), getActivity() == act)) return;
            if (launch == null) {
                Toast.makeText(requireContext(), R.string.action_launch_failed, Toast.LENGTH_SHORT).show();
                finishSignChain();
                return;
            }
            // Required because ctx is the application context, not an activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.startActivity(launch);
            } catch (Throwable t) {
                Log.w(TAG, "launch failed", t);
                Toast.makeText(requireContext(), R.string.action_launch_failed, Toast.LENGTH_SHORT).show();
                finishSignChain();
                return;
            }
            // 目标已在运行时固定延迟后广播；否则轮询报告的更新时间，等目标就绪再广播。
            if (targetRunning) {
                postSignBroadcast(ctx, SIGN_BROADCAST_DELAY_MS, myGen);
            } else {
                pollSignTargetAndBroadcast(act, ctx, launchAt, myGen);
            }
        });
    }

    /** 主线程：结束签到流程，恢复入口按钮。 */
    private void finishSignChain() {
        mSignInProgress = false;
        Preference p = findPreference("action_sign_in");
        // Passes true only when the store and its config are both present.
        if (p != null) p.setEnabled(mStore != null && mStore.configPrefs != null);
    }

    /** 后台线程：读取报告更新时间，交给主线程决定继续轮询、广播还是超时后直接广播。 */
    private void pollSignTarget(Context ctx, long launchedAt, Activity act, int myGen) {
        long lastUpdated;
        // A read failure becomes 0, which is never later than launchedAt, so the loop keeps
        // waiting until the timeout.
        try { lastUpdated = StatusProvider.reportUpdatedAt(ctx); }
        catch (Throwable t) { Log.w(TAG, "read report updatedAt failed", t); lastUpdated = 0; }
        final long initial = lastUpdated;
        // Elapsed time is measured when the read finishes, not when the callback runs.
        long elapsed = System.currentTimeMillis() - launchedAt;
        act.runOnUiThread(() -> {
            if (!signChainActive(myGen, mSignGeneration, isAdded(), getActivity() == act)) return;
            // Example with launchedAt=1000: updatedAt=1500 gives READY; updatedAt=0 with
            // elapsed=25000 gives TIMEOUT; anything else gives WAIT.
            int step = signBroadcastStep(initial, launchedAt, elapsed, SIGN_BROADCAST_TIMEOUT_MS);
            switch (step) {
                case SIGN_STEP_WAIT:
                    // Each wait reposts after 500 ms and re-enters the executor, so the 25 s
                    // deadline bounds the loop to roughly fifty polls.
                    mSignHandler.postDelayed(() -> pollSignTargetAndBroadcast(act, ctx, launchedAt, myGen),
                            SIGN_POLL_INTERVAL_MS);
                    break;
                case SIGN_STEP_READY: postSignBroadcast(ctx, SIGN_POLL_INTERVAL_MS, myGen); break;
                // On timeout the broadcast is still sent, immediately.
                default: postSignBroadcast(ctx, 0, myGen);
            }
        });
    }

    private void pollSignTargetAndBroadcast(Activity act, Context ctx, long launchedAt, int myGen) {
        BG_EXECUTOR.execute(() -> pollSignTarget(ctx, launchedAt, act, myGen));
    }

    private void postSignBroadcast(Context ctx, long delayMs, int myGen) {
        // The handler runs on the main looper, so sendSignBroadcast runs on the main thread.
        mSignHandler.postDelayed(() -> sendSignBroadcast(myGen, ctx), delayMs);
    }

    /** 主线程：向目标应用发送签到广播并结束签到流程；代次过期则直接放弃。 */
    private void sendSignBroadcast(int myGen, Context ctx) {
        // Only the generation is checked here, because the broadcast uses the application context,
        // not the activity.
        if (myGen != mSignGeneration) return;
        try {
            // setPackage limits delivery of the broadcast to the target package.
            ctx.sendBroadcast(new Intent("io.github.zallador.tiebaquiet.action.SIGN")
                    .setPackage(TARGET));
        } catch (Throwable t) {
            Log.w(TAG, "sign broadcast failed", t);
        }
        // The chain ends whether or not the send succeeded, so the entry is restored either way.
        finishSignChain();
    }

    /** 运行在 {@link #BG_EXECUTOR} 上读取配置与状态，再回主线程更新界面。 */
    private void loadState(boolean storeReady, ConfigStore store, Context ctx, Activity act, int myGen,
                           XposedService serviceRef, long pendingSnapshot) {
        // If the service changed or no store exists yet, a fresh ConfigStore is created and the
        // old one is not read.
        ConfigStore s = storeReady ? store : new ConfigStore();
        Map<String, Boolean> flags = new HashMap<>();
        for (HookSpec f : FeatureCatalog.features) {
            // Each missing value falls back to that feature's own default.
            flags.put(f.prefKey, s.readFlag(f.prefKey, f.defaultEnabled));
        }
        final String targetVer = targetVersion(ctx);
        // Read after targetVersion has refreshed it, so it holds this query's code or the last
        // good one.
        long verCode = mTargetVersionCode;
        String myVer = AppVersions.loadVersion(ctx).version;
        final int failed = StatusProvider.failedFeatureCount(ctx, s);
        final ServiceState svc = XposedServiceState.queryServiceState();
        // Anchor state depends on both the version code and the version name of the installed
        // target.
        final AnchorsState as = AnchorsState.load(
                SettingsFragment.class.getClassLoader(), verCode, targetVer);

        act.runOnUiThread(() -> {
            // 离开页面或已有更新的刷新时丢弃过期结果。
            if (myGen != mLoadGeneration || !isAdded() || getActivity() != act) return;
            // Records which service this store belongs to, so the next refresh can decide whether
            // to reuse it.
            mStore = s;
            mStoreService = serviceRef;
            // The config counts as ready only when the store's configPrefs is non-null.
            applyLoadedState(s.configPrefs != null, flags, targetVer, myVer, failed, svc, pendingSnapshot, as);
        });
    }

    private void applyLoadedState(boolean ready, Map<String, Boolean> flags, String targetVer, String myVer,
                                  int failed, ServiceState svc, long pendingSnapshot, AnchorsState as) {
        for (HookSpec f : FeatureCatalog.features) {
            Preference p = findPreference(f.prefKey);
            if (!(p instanceof MaterialSwitchPreference)) continue;
            MaterialSwitchPreference sw = (MaterialSwitchPreference) p;
            // 显示值：在途写入优先，其次是比快照更新的已确认写入，最后是读到的存储值。
            FlagSnapshot cw = mConfirmedWrites.get(f.prefKey);
            // Example with pendingSnapshot=3: no pending value and a confirmed token of 5 shows
            // the confirmed value; with pendingSnapshot=5 the stored flag is shown.
            Boolean shown = resolveDisplayedValue(mPendingWrites.get(f.prefKey), cw,
                    pendingSnapshot, flags.get(f.prefKey));
            // A null result, meaning nothing pending, confirmed or read, falls back to the feature
            // default.
            sw.setChecked(shown != null ? shown : f.defaultEnabled);
            // 快照已包含的确认写入不再需要保留。
            if (cw != null && cw.timestamp <= pendingSnapshot) mConfirmedWrites.remove(f.prefKey);
            // A feature counts as available when anchors are absent or inactive, or when
            // missingIds returns an empty result for the feature's anchor ids.
            boolean available = as == null || !as.isActive()
                    || DiagnosticsHelpers.missingIds(as.state == null ? null : as.state.value,
                    AnchorsState.anchorIdsFor(f)).isEmpty();
            sw.setSummary(f.maxVersion);
            // Only unavailable rows get the extra text, formed by unavailableSummary from the
            // resolved maxVersion string and the unavailable suffix.
            if (!available) sw.setSummary(unavailableSummary(getString(f.maxVersion), getString(R.string.feature_unavailable_suffix)));
            sw.setEnabled(featureRowEnabled(ready, mResetInProgress, available));
        }
        Preference p = findPreference("action_sign_in");
        // The sign-in entry is enabled only when the config is ready and no sign chain is running.
        if (p != null) p.setEnabled(signEntryEnabled(ready, mSignInProgress));
        Preference pReset = findPreference("action_reset_defaults");
        if (pReset != null) pReset.setEnabled(ready && !mResetInProgress);
        updateBanner(targetVer, failed, as);
        updateStatusCard(svc, failed, ready, targetVer, myVer);
    }

    /** 超时后服务仍未连接，状态卡切换为「未连接」。 */
    private void onStatusConnectTimeout() {
        // Runs at most once per view, and not at all once the fragment has lost its context or
        // view.
        if (mConnectTimedOut || getContext() == null || getView() == null) return;
        // If the service connected meanwhile, the card keeps what refresh wrote.
        if (XposedServiceState.serviceRef.get() != null) return;
        mConnectTimedOut = true;
        Preference p = findPreference("status");
        if (p != null) {
            CharSequence desc = p.getSummary();
            String note = getString(R.string.status_detail_unconnected);
            p.setTitle(R.string.status_unconnected);
            // Prefixes the unconnected note to the existing text; if that text is empty, builds
            // the connecting line with the unknown-version string instead.
            p.setSummary(desc == null || desc.length() == 0 ? note + "\n" + getString(R.string.status_detail_connecting, getString(R.string.status_unknown_version))
                    : note + "\n" + desc);
        }
    }

    private void bindFeatures() {
        for (HookSpec f : FeatureCatalog.features) {
            Preference p = findPreference(f.prefKey);
            // A missing preference is logged and skipped, so the other features still bind.
            if (p == null) { Log.e(TAG, "preference missing for " + f.prefKey); continue; }
            p.setTitle(f.minVersion);
            p.setSummary(f.maxVersion);
            // 配置加载完成前禁用。
            p.setEnabled(false);
            // The lambda captures the HookSpec, so each listener writes its own feature's key.
            p.setOnPreferenceChangeListener((preference, newValue) -> onFeatureChange(f, preference, newValue));
        }
    }

    /** 开关切换：记录在途写入并在后台写入配置，失败时拒绝切换。 */
    private boolean onFeatureChange(HookSpec f, Preference preference, Object newValue) {
        // Values that are not Boolean are accepted without any write.
        if (!(newValue instanceof Boolean)) return true;
        Boolean value = (Boolean) newValue;
        boolean enabled = value;
        ConfigStore store = mStore;
        // Before the first load completes, mStore is null and the toggle is rejected with a toast.
        if (store == null) {
            Toast.makeText(requireContext(), R.string.action_write_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
        String key = f.prefKey;
        // Recorded before queueing, so a refresh that completes during the write still shows the
        // new value.
        mPendingWrites.put(key, value);
        if (store.configPrefs != null) {
            try {
                // The new value is captured so that onFlagWritten can compare it with the latest
                // pending value for the key.
                store.ioExecutor.execute(() -> store.writeFlag(key, enabled,
                        (writtenKey, ok) -> onFlagWritten(enabled, writtenKey, ok)));
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "config write rejected: " + key, t);
            }
        }
        // Reached when the config is missing or the executor rejects the task; the pending entry
        // is undone so later loads show the stored value again.
        mPendingWrites.remove(key);
        Toast.makeText(requireContext(), R.string.action_write_failed, Toast.LENGTH_SHORT).show();
        return false;
    }

    /** 写入结果回调：成功时记录确认值；失败时提示并回退到最近确认值，没有则重新加载。 */
    private void onFlagWritten(boolean enabled, String key, boolean ok) {
        if (ok) {
            // Example: refresh snapshots token 4 and this write is confirmed as 5, so that load's
            // older stored value will not overwrite the switch.
            long token = ++mWriteToken;
            mConfirmedWrites.put(key, new FlagSnapshot(enabled, token));
        }
        Boolean pending = mPendingWrites.get(key);
        // Handled only if this write's value is still the newest pending one; after a quick second
        // toggle, the later write owns the entry. The comparison unboxes pending, which was
        // checked for null first.
        if (pending != null && pending == enabled) {
            mPendingWrites.remove(key);
            if (!ok && isAdded() && getContext() != null) {
                Toast.makeText(requireContext(), R.string.action_write_failed, Toast.LENGTH_SHORT).show();
                FlagSnapshot confirmed = mConfirmedWrites.get(key);
                // On failure the switch is set back to the last confirmed value; with none
                // recorded, the page reloads from the store.
                if (confirmed != null) {
                    Preference p = findPreference(key);
                    if (p instanceof MaterialSwitchPreference) {
                        ((MaterialSwitchPreference) p).setChecked(confirmed.enabled);
                    }
                } else {
                    refresh();
                }
            }
        }
    }

    private void bindWarningBanner() {
        Preference warning = findPreference("warning");
        if (warning == null) return;
        warning.setSelectable(true);
        // Clicking the banner opens the diagnostics page.
        warning.setOnPreferenceClickListener(this::onWarningClick);
    }

    private void bindPages() {
        Preference status = findPreference("status");
        if (status != null) {
            // The card shows connecting until the first load or the connect timeout replaces it.
            status.setTitle(R.string.status_connecting);
            status.setSummary(getString(R.string.status_detail_connecting,
                    getString(R.string.status_unknown_version)));
        }
        Preference signIn = findPreference("action_sign_in");
        if (signIn != null) {
            // Stays disabled until applyLoadedState finds the config ready.
            signIn.setEnabled(false);
            signIn.setOnPreferenceClickListener(this::onSignInClick);
        }
        Preference diagnostics = findPreference("page_diagnostics");
        if (diagnostics != null) diagnostics.setOnPreferenceClickListener(this::onDiagnosticsClick);
        Preference about = findPreference("page_about");
        if (about != null) about.setOnPreferenceClickListener(this::onAboutClick);
        Preference reset = findPreference("action_reset_defaults");
        if (reset != null) {
            reset.setEnabled(false);
            reset.setOnPreferenceClickListener(this::onResetClick);
        }
        Preference footer = findPreference("footer");
        if (footer != null) {
            // The footer combines the restart hint and the compatibility line naming
            // TARGET_VERSION.
            footer.setSummary(getString(R.string.footer_restart,
                    getString(R.string.app_target_name)) + "\n"
                    + getString(R.string.footer_compat,
                    getString(R.string.app_target_name), TARGET_VERSION));
        }
    }

    private void updateBanner(String targetVer, int failed, AnchorsState anchors) {
        Preference warning = findPreference("warning");
        if (warning == null || getContext() == null) return;

        boolean active = anchors != null && anchors.isActive();
        // Checks go in order and the first match wins: the status_banner_unadapted text when
        // shouldShowUnadaptedBanner returns true, then a version mismatch (only while anchors are
        // inactive), then the failure count; otherwise the banner is hidden.
        if (shouldShowUnadaptedBanner(anchors != null && anchors.isUnadapted(), active)) {
            warning.setSummary(getString(R.string.status_banner_unadapted,
                    targetVer != null ? targetVer : getString(R.string.status_unknown_version),
                    supportedVersionsText(anchors.anchorNames())));
            warning.setVisible(true);
            return;
        }
        if (!active
                && targetVer != null && !TARGET_VERSION.equals(targetVer)) {
            warning.setSummary(getString(R.string.status_banner_version, targetVer, TARGET_VERSION));
            warning.setVisible(true);
            return;
        }
        if (failed >= FAILED_BANNER_THRESHOLD) {
            warning.setSummary(getString(R.string.status_banner_failed, failed));
            warning.setVisible(true);
            return;
        }
        warning.setVisible(false);
    }

    private void updateStatusCard(ServiceState svc, int failed, boolean ready,
                                  String targetVer, String ourVer) {
        Preference p = findPreference("status");
        if (p == null) return;
        String tv = targetVer != null ? targetVer : getString(R.string.status_unknown_version);
        String target = getString(R.string.app_target_name);
        // States are chosen in order: unbound (unconnected after the timeout, otherwise
        // connecting), bound without scope, running, then connected but not running.
        if (!svc.bound) {
            if (mConnectTimedOut) {
                p.setTitle(R.string.status_unconnected);
                p.setSummary(getString(R.string.status_detail_unconnected) + "\n"
                        + getString(R.string.status_detail_connecting, tv));
            } else {
                p.setTitle(R.string.status_connecting);
                p.setSummary(getString(R.string.status_detail_connecting, tv));
            }
        } else if (!svc.hasScope) {
            p.setTitle(R.string.status_inactive);
            p.setSummary(getString(R.string.status_detail_no_scope, failed, target, tv, ourVer));
        } else if (svc.running) {
            p.setTitle(R.string.status_active);
            p.setSummary(getString(R.string.status_detail_active, failed, target, tv, ourVer));
        } else {
            p.setTitle(R.string.status_connected);
            p.setSummary(getString(R.string.status_detail_not_running, failed, target, tv, ourVer));
        }
        // Every branch gets the remote line appended, based on whether the config is ready.
        appendRemoteState(p, ready);
    }

    /** 在状态描述末尾追加一行远端配置通道的状态。 */
    private void appendRemoteState(Preference p, boolean remoteOk) {
        // Appends to the text the branch above has just set, so it must run after those calls.
        p.setSummary(p.getSummary() + "\n" + getString(remoteOk ? R.string.status_remote_ok : R.string.status_remote_fail));
    }

    public void refresh() {
        // Does nothing when detached, because the calls below require a context and activity.
        if (getContext() == null) return;
        // 配置与服务状态在后台线程读取，主线程只更新界面。
        final Context ctx = requireContext().getApplicationContext();
        final Activity act = requireActivity();
        final XposedService service = XposedServiceState.serviceRef.get();
        final ConfigStore store = mStore;
        // 只有服务未变化时才复用已有的 store。
        final boolean storeReady = store != null && mStoreService == service;
        // Confirmed writes with a token above this snapshot override the value this load reads.
        final long pendingSnapshot = mWriteToken;
        final int myGen = ++mLoadGeneration;
        // cancel(false) does not interrupt a load that is already running; the generation check
        // discards its result instead.
        if (mLoadFuture != null) mLoadFuture.cancel(false);
        mLoadFuture = BG_EXECUTOR.submit(() -> loadState(storeReady, store, ctx, act, myGen,
                service, pendingSnapshot));
    }

    private void triggerSignIn() {
        if (mSignInProgress) return;
        // 配置不可用时无法读取签到开关，直接提示。
        if (mStore == null || mStore.configPrefs == null) {
            Toast.makeText(requireContext(), R.string.action_write_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        mSignInProgress = true;
        // The new generation invalidates callbacks from any earlier sign chain.
        final int myGen = ++mSignGeneration;
        Preference p = findPreference("action_sign_in");
        if (p != null) p.setEnabled(false);
        final ConfigStore store = mStore;
        final Activity act = requireActivity();
        final Context ctx = requireContext().getApplicationContext();
        BG_EXECUTOR.execute(() -> readSignInSwitchAndPost(store, act, myGen, ctx));
    }

    /** 后台线程：读取一键签到开关，结果交给主线程处理。 */
    private void readSignInSwitchAndPost(ConfigStore store, Activity act, int myGen, Context ctx) {
        // Returns null on exception, so a failed read is told apart from a switch that is off.
        Boolean on = readSignInSwitch(() -> store.readFlag("one_key_sign", false));
        act.runOnUiThread(() -> onSignInSwitchRead(myGen, act, on, ctx));
    }

    /** 主线程：读取失败或开关关闭时提示并结束，否则启动目标应用并发送签到广播。 */
    private void onSignInSwitchRead(int myGen, Activity act, Boolean on, Context ctx) {
        if (!signChainActive(myGen, mSignGeneration, isAdded(), getActivity() == act)) return;
        if (on == null) {
            Toast.makeText(requireContext(), R.string.action_write_failed, Toast.LENGTH_SHORT).show();
            finishSignChain();
        } else if (!on) {
            Toast.makeText(requireContext(), R.string.action_sign_in_disabled, Toast.LENGTH_SHORT).show();
            finishSignChain();
        } else {
            launchTargetAndBroadcast(act, ctx, myGen);
        }
    }

    private void launchTargetAndBroadcast(Activity act, Context ctx, int myGen) {
        // Taken before queueing; the poll waits until the report's timestamp is later than this
        // moment.
        final long launchedAt = System.currentTimeMillis();
        BG_EXECUTOR.execute(() -> launchTarget(ctx, act, myGen, launchedAt));
    }

    private boolean onSignInClick(Preference preference) {
        triggerSignIn();
        return true;
    }

    private boolean onWarningClick(Preference preference) {
        // The banner and the diagnostics entry open the same page.
        openSecondary(new DiagnosticsFragment());
        return true;
    }

    private boolean onDiagnosticsClick(Preference preference) {
        openSecondary(new DiagnosticsFragment());
        return true;
    }

    private boolean onAboutClick(Preference preference) {
        openSecondary(new AboutFragment());
        return true;
    }

    private boolean onResetClick(Preference preference) {
        // Returning true without a dialog ignores clicks while a reset is running.
        if (mResetInProgress) return true;
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.reset_confirm_title)
                .setMessage(R.string.reset_confirm_message)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.reset_confirm_positive, this::onResetConfirmed)
                .create()
                .show();
        return true;
    }

    private void onResetConfirmed(DialogInterface dialog, int which) {
        performReset();
    }

    private void openSecondary(Fragment fragment) {
        if (!isAdded()) return;
        // Added to the back stack, so Back returns here and onResume refreshes the page.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void performReset() {
        // Repeats the guard because a second confirmation can arrive after a reset has started.
        if (mResetInProgress) return;
        ConfigStore s = mStore;
        if (s == null) {
            Toast.makeText(requireContext(), R.string.reset_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        mResetInProgress = true;
        Preference p = findPreference("action_reset_defaults");
        if (p != null) p.setEnabled(false);
        // 无法执行重置时也要通过回调报告失败，让按钮恢复可用。
        if (s.configPrefs == null) {
            Log.w(TAG, "config reset rejected: config group unavailable");
            // Failure is reported through the same callback path, so onResetResult clears the flag
            // and restores the entry.
            s.postResetCallback(this::onResetResult, false);
            return;
        }
        try {
            s.ioExecutor.execute(() -> s.resetDefaults(this::onResetResult));
        } catch (Throwable t) {
            Log.w(TAG, "config reset rejected", t);
            s.postResetCallback(this::onResetResult, false);
        }
    }

    /** 主线程：恢复重置按钮并提示结果，再重新加载（失败时也让开关恢复可用）。 */
    private void onResetResult(boolean ok) {
        // Cleared before the isAdded check, so a reset that finishes after the view is gone does
        // not block later resets.
        mResetInProgress = false;
        if (!isAdded() || getContext() == null) return;
        Preference p = findPreference("action_reset_defaults");
        if (p != null) {
            ConfigStore s = mStore;
            // The entry is restored only when the current store still has a config.
            p.setEnabled(s != null && s.configPrefs != null);
        }
        if (ok) {
            Toast.makeText(requireContext(), R.string.reset_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireContext(), R.string.reset_failed, Toast.LENGTH_SHORT).show();
        }
        refresh();
    }

    /**
     * Joins with a newline, so ("a","b") gives "a\nb" and a null summary gives just the suffix.
     */
    public static String blockedSummary(String summary, String suffix) {
        if (summary == null) return suffix;
        return summary + "\n" + suffix;
    }

    /**
     * Joins with no separator, so ("A","B") gives "AB" and a null first argument gives just the
     * suffix.
     */
    public static String unavailableSummary(String maxVersion, String suffix) {
        if (maxVersion == null) return suffix;
        return maxVersion + suffix;
    }

    /**
     * Precedence: the pending value, then a confirmed value newer than the load snapshot, then the
     * stored value, which may be null.
     */
    public static Boolean resolveDisplayedValue(Boolean pending, FlagSnapshot confirmed,
                                                long pendingSnapshot, Boolean stored) {
        if (pending != null) return pending;
        if (confirmed != null && confirmed.timestamp > pendingSnapshot)
            return confirmed.enabled;
        return stored;
    }

    /**
     * All three conditions must hold; any single false disables the row.
     */
    public static boolean featureRowEnabled(boolean configReady, boolean resetInProgress,
                                            boolean versionSupported) {
        return configReady && !resetInProgress && versionSupported;
    }

    public static boolean signEntryEnabled(boolean configReady, boolean signInProgress) {
        return configReady && !signInProgress;
    }

    /**
     * Returns true only when the first argument is true and the second is false.
     */
    public static boolean shouldShowUnadaptedBanner(boolean active, boolean scopeAdapted) {
        return active && !scopeAdapted;
    }

    public static int signBroadcastStep(long updatedAt, long launchedAt, long elapsed, long timeout) {
        // A fresh timestamp wins even after the deadline: updatedAt=2000, launchedAt=1000,
        // elapsed=30000 still gives READY.
        if (updatedAt > launchedAt) return SIGN_STEP_READY;
        if (elapsed >= timeout) return SIGN_STEP_TIMEOUT;
        return SIGN_STEP_WAIT;
    }

    /**
     * All three conditions must match; a generation mismatch alone discards the callback.
     */
    public static boolean signChainActive(int gen, int currentGen, boolean added, boolean sameActivity) {
        return gen == currentGen && added && sameActivity;
    }

    public static Boolean readSignInSwitch(SwitchReader reader) {
        try {
            // Any Throwable from the reader becomes null instead of reaching the caller's thread.
            return reader.read();
        } catch (Throwable t) {
            Log.w(TAG, "read sign-in switch failed", t);
            return null;
        }
    }

    public static String supportedVersionsText(Set<String> names) {
        // An empty or null set gives an empty string; otherwise items follow the set's iteration
        // order, so {"a","b"} can give "a, b".
        if (names == null || names.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String n : names) { if (sb.length() > 0) sb.append(", "); sb.append(n); }
        return sb.toString();
    }

    public static ConfigEntry queryTargetVersion(Context ctx, String packageName) {
        try {
            // Returns null on any failure, for example when the package is not installed.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, 0);
            long code = -1L;
            // getLongVersionCode 在旧系统上不存在，失败时保留 -1。
            try {
                code = info.getLongVersionCode();
            } catch (Throwable ignored) {}
            // The version name goes in key and the version code in value.
            return new ConfigEntry(info.versionName, code);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String targetVersionAfterQuery(String queried, String previous) {
        // A null query keeps the previous name; a fresh name replaces it.
        if (queried != null) return queried;
        return previous;
    }

    public static long targetVersionCodeAfterQuery(long queried, long previous) {
        // Negative codes mean unknown: queried=-1 with previous=123 gives 123, while queried=0 is
        // accepted.
        if (queried >= 0L) return queried;
        return previous;
    }

    /** 查询目标应用版本；查询失败时沿用上一次的结果。 */
    private String targetVersion(Context ctx) {
        // Both fields are updated together from one query, so the name and code come from the same
        // lookup whenever it succeeds.
        ConfigEntry ver = queryTargetVersion(ctx, TARGET);
        mTargetVersion = targetVersionAfterQuery(ver == null ? null : ver.key, mTargetVersion);
        mTargetVersionCode = targetVersionCodeAfterQuery(ver == null ? -1L : ver.value, mTargetVersionCode);
        return mTargetVersion;
    }

}
