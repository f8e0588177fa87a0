/*
 * Holds process-wide service state shared with XposedServiceListener: the bound service in an
 * AtomicReference, and a callback run after each bind or death. queryServiceState reads the
 * reference once and builds a ServiceState snapshot from that one object. If the service is
 * unbound during the query, the snapshot is still built from the service that was read.
 */
package io.github.zallador.tiebaquiet;

import android.util.Log;

import io.github.libxposed.service.HookedTarget;
import io.github.libxposed.service.XposedService;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class XposedServiceState {
    public static final AtomicReference<XposedService> serviceRef = new AtomicReference<>();
    public static boolean bindingActive;

    /** Run on every service bind and death. */
    public static volatile Runnable onBoundCallback = new util.SharedRunnable(1);

    /**
     * Queries the bound service: its API version, whether the target package is in scope, and
     * whether a target process is running. A step that throws falls back to 0 or false.
     */
    public static ServiceState queryServiceState() {
        XposedService service = serviceRef.get();
        if (service == null) {
            // With no bound service, the snapshot reports version 0 and both checks as false.
            return new ServiceState(false, 0, false, false);
        }
        int apiVersion;
        try {
            apiVersion = service.getApiVersion();
        } catch (Throwable throwable) {
            apiVersion = 0;
        }
        boolean hasScope;
        try {
            List<String> scope = service.getScope();
            // A null scope list counts as not in scope.
            hasScope = scope != null && scope.contains("com.baidu.tieba");
        } catch (Throwable throwable) {
            Log.w(ConfigStore.LOG_TAG, "getScope failed", throwable);
            hasScope = false;
        }
        // A target process is the package itself or one of its ':' sub-processes.
        boolean hasRunningTargets;
        try {
            List<HookedTarget> running = service.getRunningTargets();
            hasRunningTargets = false;
            if (running != null) {
                for (HookedTarget target : running) {
                    String runningProcess = target.getProcessName();
                    // Example: "pkg" and "pkg:remote" match the target package pkg, but "pkgx"
                    // does not.
                    if ("com.baidu.tieba".equals(runningProcess)
                            || runningProcess.startsWith("com.baidu.tieba" + ":")) {
                        hasRunningTargets = true;
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            Log.w(ConfigStore.LOG_TAG, "getRunningTargets failed", throwable);
            hasRunningTargets = false;
        }
        // The first field is true whenever a service was present, even if every query above failed
        // and fell back.
        return new ServiceState(true, apiVersion, hasScope, hasRunningTargets);
    }
}
