/*
 * Reacts to bind and death events from the LibXposed helper by updating the shared
 * XposedServiceState.serviceRef. After each accepted change it runs
 * XposedServiceState.onBoundCallback so that listeners can read the state again. A failing
 * callback is logged and does not undo the change to the reference.
 */
package io.github.zallador.tiebaquiet;

import android.util.Log;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

/**
 * LibXposed service lifecycle handler. Keeps {@link XposedServiceState#serviceRef} in step with
 * the bound service; a binder that reports an API version below 102 is ignored.
 */
public final class XposedServiceListener implements XposedServiceHelper.OnServiceListener {

    @Override
    public final void onServiceBind(XposedService bound) {
        int apiVersion = 0;
        try {
            // If getApiVersion throws, apiVersion stays 0, so that binder is ignored the same way
            // as a placeholder.
            apiVersion = bound.getApiVersion();
        } catch (Throwable ignored) {
        }
        // A placeholder binder reports an API version below 102.
        if (apiVersion < 102) {
            Log.i(ConfigStore.LOG_TAG, "ignore placeholder binder, api=" + apiVersion);
            return;
        }
        // The reference is set before the callback runs, so the callback already sees the new
        // service.
        XposedServiceState.serviceRef.set(bound);
        Log.i(ConfigStore.LOG_TAG, "service bound, api=" + apiVersion);
        try {
            XposedServiceState.onBoundCallback.run();
        } catch (Throwable throwable) {
            Log.w(ConfigStore.LOG_TAG, "onBound callback failed", throwable);
        }
    }

    @Override
    public final void onServiceDied(XposedService service) {
        // The reference is cleared only while it still holds this exact service, so a late death
        // notice for an older binder leaves a newer one in place.
        if (XposedServiceState.serviceRef.compareAndSet(service, null)) {
            Log.w(ConfigStore.LOG_TAG, "service died");
            // Let listeners see that the service is gone.
            try {
                XposedServiceState.onBoundCallback.run();
            } catch (Throwable throwable) {
                Log.w(ConfigStore.LOG_TAG, "onBound callback failed", throwable);
            }
        }
    }
}
