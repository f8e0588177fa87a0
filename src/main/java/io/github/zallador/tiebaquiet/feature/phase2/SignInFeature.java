package io.github.zallador.tiebaquiet.feature.phase2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.github.libxposed.api.XposedModule;
import io.github.zallador.tiebaquiet.FeatureStore;
import io.github.zallador.tiebaquiet.FeatureCatalog;
import io.github.zallador.tiebaquiet.HookSpec;
import io.github.zallador.tiebaquiet.HookContext;

/**
 * One-key sign: a permission-protected broadcast receiver registered in the
 * host process opens the sign-all page when the feature switch is on.
 */
public final class SignInFeature {

    private static final String TAG = "TiebaQuiet";

    /**
     * Key used for both the FeatureCatalog lookup and the feature's switch.
     */
    public static final String KEY = "one_key_sign";

    // Broadcast action that requests a sign.
    public static final String ACTION_SIGN = "io.github.zallador.tiebaquiet.action.SIGN";

    // Permission a sender must hold for the receiver to accept the broadcast.
    public static final String SIGN_PERMISSION = "io.github.zallador.tiebaquiet.permission.SIGN";

    // Host app package.
    public static final String TARGET_PACKAGE = "com.baidu.tieba";

    // registerReceiver is retried because the host Context may not be available yet.
    static final int REGISTER_ATTEMPTS = 30;
    /**
     * With 30 attempts and 500 ms apart there are at most 29 sleeps, about 14.5 s before giving
     * up.
     */
    private static final long REGISTER_RETRY_MS = 500L;

    private SignInFeature() {}

    /**
     * Return true once registered. A false result or a throw counts as a failed attempt.
     */
    public interface RegisterAttempt {
        boolean run();
    }

    /** Records a trigger failure in the feature's summary. */
    public static void reportTriggerFailure(String summary) {
        markTriggerFailure(summary);
    }

    /**
     * Runs {@link #handleSignRequest(HookContext)} on a daemon thread.
     */
    public static void dispatchSignRequest(final HookContext env) {
        // onReceive runs on the main thread, so the switch check and launch are moved to their own
        // thread. As a daemon, it never keeps the process alive.
        Thread t = new Thread(new Runnable() {
            @Override public void run() { handleSignRequest(env); }
        }, "tieba-sign-check");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Sign-request handler: checks that the feature is registered and its
     * switch is readable and on, then launches the sign page.
     */
    public static void handleSignRequest(final HookContext env) {
        HookSpec feature = FeatureCatalog.findById(KEY);
        if (feature == null) {
            ((XposedModule) env.module).log(Log.WARN, TAG, "sign request ignored: feature not registered");
            return;
        }
        SharedPreferences prefs = env.prefs;
        XposedModule module = env.module;
        // Distinguish an unreadable switch from a genuine off so the log is truthful.
        if (prefs == null && env.cachePrefs == null) {
            module.log(Log.WARN, TAG, "sign request ignored (switch unreadable: no remote prefs)");
            return;
        }
        if (!feature.readEnabledFlag(env)) {
            module.log(Log.INFO, TAG, "sign request ignored (switch off)");
            return;
        }
        module.log(Log.INFO, TAG, "sign request received");
        triggerSign(env);
    }

    // ---------------- install ---------------------------------------------

    /** Anchor validation only. The receiver is registered by {@link #installAlways}. */
    public static boolean install(HookContext env) {
        // Names are appended with a leading space so they read after the stored prefix.
        StringBuilder missing = new StringBuilder();
        HookSpec feature = FeatureCatalog.findById(KEY);
        if (env.reflector.findMethod("sign_all_load") == null) {
            missing.append(" sign_all_load");
        }
        if (missing.length() != 0) {
            if (feature != null) {
                FeatureStore.record(feature, "锚点缺失" + missing.toString());
            }
            return false;
        }
        // Checked only after the method anchor passes, so at most one missing-anchor summary is
        // stored.
        if (env.reflector.findClass("sign_all_activity") == null) {
            if (feature != null) {
                FeatureStore.record(feature, "锚点缺失 sign_all_activity");
            }
            return false;
        }
        return true;
    }

    /**
     * Registers the sign receiver on a background thread regardless of the
     * switch; the switch is checked in {@link #handleSignRequest}.
     *
     * <p>registerReceiver is retried ({@link #REGISTER_ATTEMPTS}): at this early
     * stage a Context may not be available yet.
     */
    public static boolean installAlways(final HookContext env) {
        // Same method anchor as install. The true returned below means only that the register
        // thread started. The outcome is reported through onRegisterResult.
        if (env.reflector.findMethod("sign_all_load") == null) {
            return false;
        }
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Intents with any other action are ignored.
                if (intent != null && ACTION_SIGN.equals(intent.getAction())) {
                    dispatchSignRequest(env);
                }
            }
        };
        final IntentFilter filter = new IntentFilter(ACTION_SIGN);
        Thread t = new Thread(new Runnable() {
            // Only the first 3 register failures are logged with a stack trace.
            private final int[] failures = {0};

            @Override public void run() {
                boolean registered;
                try {
                    registered = registerWithRetry(new RegisterAttempt() {
                        @Override public boolean run() {
                            Context ctx = Phase2Features.HostApp.context();
                            if (ctx == null) return false;
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // API 33+ requires an explicit export flag; the action is
                                    // sent from outside the host, so the receiver is exported
                                    // and guarded by SIGN_PERMISSION.
                                    ctx.registerReceiver(receiver, filter,
                                            SIGN_PERMISSION, null, Context.RECEIVER_EXPORTED);
                                } else {
                                    // The null scheduler means onReceive is delivered on the main
                                    // thread.
                                    ctx.registerReceiver(receiver, filter,
                                            SIGN_PERMISSION, null, 0);
                                }
                                return true;
                            } catch (Throwable t) {
                                if (failures[0] < 3) {
                                    ((XposedModule) env.module).log(Log.WARN, TAG,
                                            "sign receiver register failed", t);
                                }
                                // The counter keeps growing past 3, so later failures only return
                                // false.
                                failures[0]++;
                                return false;
                            }
                        }
                    }, REGISTER_RETRY_MS, REGISTER_ATTEMPTS);
                } catch (InterruptedException ignore) {
                    // An interrupt ends the thread without calling onRegisterResult, so neither
                    // success nor failure is recorded.
                    return;
                }
                onRegisterResult(env, registered);
            }
        });
        t.setDaemon(true);
        t.start();
        return true;
    }

    /**
     * Records a receiver-register failure in the feature's summary, when
     * {@link #shouldRecordRegisterFailure} allows it.
     */
    public static void noteRegisterFailed(HookContext env) {
        HookSpec feature = FeatureCatalog.findById(KEY);
        if (!shouldRecordRegisterFailure(feature, env)) {
            return;
        }
        // Stored only when shouldRecordRegisterFailure allows it, through the forced store.
        FeatureStore.recordUnique(feature, "签到通道注册失败，重试 " + REGISTER_ATTEMPTS + " 次用尽");
    }

    public static void onRegisterResult(HookContext env, boolean registered) {
        if (registered) {
            HookSpec feature = FeatureCatalog.findById(KEY);
            if (feature != null) {
                FeatureStore.addMarker(feature, "sign_receiver");
            }
            ((XposedModule) env.module).log(Log.INFO, TAG, "sign receiver registered");
        } else {
            ((XposedModule) env.module).log(Log.WARN, TAG,
                    "sign receiver: context unavailable or register failed after "
                    + REGISTER_ATTEMPTS + " attempts");
            noteRegisterFailed(env);
        }
    }

    public static boolean registerWithRetry(RegisterAttempt attempt, long delayMs, int attempts)
            throws InterruptedException {
        // If attempts is 0 or less, this returns false without running anything. No sleep follows
        // the last attempt, so 3 attempts mean 2 sleeps.
        for (int i = 0; i < attempts; i++) {
            try {
                if (attempt.run()) {
                    return true;
                }
            } catch (Throwable ignore) {
                // A throwing attempt is treated like a false attempt.
            }
            if (i < attempts - 1) {
                // An interrupt during the sleep propagates to the caller.
                Thread.sleep(delayMs);
            }
        }
        return false;
    }

    public static boolean shouldRecordRegisterFailure(HookSpec feature, HookContext env) {
        if (feature == null) {
            return false;
        }
        // Without a context the failure is always recorded; otherwise only while the switch is on.
        return env == null || feature.readEnabledFlag(env);
    }

    private static void markTriggerFailure(String summary) {
        HookSpec feature = FeatureCatalog.findById(KEY);
        if (feature != null) {
            FeatureStore.record(feature, summary);
        }
    }

    // ---------------- triggerSign launch ----------------------------------
    // On the main looper, resolve the sign-all activity class and start it in
    // the host package.

    private static void triggerSign(final HookContext env) {
        final Context ctx = Phase2Features.HostApp.context();
        // Unlike the failures below, a missing context is not recorded as a trigger failure.
        if (ctx == null) {
            return; // Application not up yet.
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try {
                    // Resolved again at launch. A null result is recorded as a trigger failure
                    // instead of throwing.
                    Class<?> signClass = env.reflector.findClass("sign_all_activity");
                    if (signClass == null) {
                        reportTriggerFailure("锚点缺失 sign_all_activity");
                        ((XposedModule) env.module).log(Log.WARN, TAG,
                                "sign launch skipped: anchor missing sign_all_activity");
                        return;
                    }
                    Intent intent = new Intent();
                    // The package comes from the running context, not from TARGET_PACKAGE.
                    intent.setClassName(ctx.getPackageName(), signClass.getName());
                    // The context is the Application rather than an Activity, so starting an
                    // activity from it needs NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                } catch (Throwable t) {
                    reportTriggerFailure("签到页启动失败 " + t.getClass().getSimpleName());
                    ((XposedModule) env.module).log(Log.WARN, TAG, "sign launch failed", t);
                }
            }
        });
    }
}
