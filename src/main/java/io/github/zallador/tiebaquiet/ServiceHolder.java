package io.github.zallador.tiebaquiet;

import android.util.Log;

import io.github.libxposed.service.HookedTarget;
import io.github.libxposed.service.XposedService;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 全局单例持有 {@link XposedService}，线程安全。
 * ref 空表示尚未 bind 或 service 已死亡。
 */
public abstract class ServiceHolder {

    /**
     * Null means not yet bound or the service died; ServiceBinder sets and clears it.
     */
    public static final AtomicReference<XposedService> serviceRef = new AtomicReference<>();
    /**
     * Runs after every accepted bind and after a death.
     */
    public static volatile Runnable onBoundCallback = new androidx.emoji2.text.n(1);

    public static boolean initialized;

    /**
     * 查询 API 版本、目标包是否在作用域内、目标进程是否在运行。
     */
    public static StatusSnapshot queryState() {
        // Read once so every query below uses the same instance even if the ref changes meanwhile.
        XposedService s = serviceRef.get();
        if (s == null) {
            return new StatusSnapshot(false, 0, false, false);
        }
        int apiVer = 0;
        boolean inScope = false;
        boolean running = false;
        // Each query is guarded on its own, so one failure leaves the other fields at their
        // values. apiVer stays 0 if its query fails.
        try {
            apiVer = s.getApiVersion();
        } catch (Throwable ignored) { }
        try {
            List<String> scopes = s.getScope();
            inScope = scopes != null && scopes.contains("com.baidu.tieba");
        } catch (Throwable t) {
            Log.w("TiebaQuiet", "getScope failed", t);
        }
        try {
            List<HookedTarget> targets = s.getRunningTargets();
            if (targets != null) {
                for (HookedTarget target : targets) {
                    String proc = target.getProcessName();
                    // The colon keeps a name such as com.baidu.tiebax from matching while still
                    // accepting com.baidu.tieba:name.
                    if ("com.baidu.tieba".equals(proc)
                            || proc.startsWith("com.baidu.tieba" + ":")) {
                        running = true;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w("TiebaQuiet", "getRunningTargets failed", t);
        }
        return new StatusSnapshot(true, apiVer, inScope, running);
    }
}
