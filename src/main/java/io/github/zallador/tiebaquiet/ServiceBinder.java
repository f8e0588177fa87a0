package io.github.zallador.tiebaquiet;

import android.util.Log;

import androidx.annotation.NonNull;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

/**
 * {@code XposedService} 绑定监听器：把 framework 绑定到的服务写入 {@link ServiceHolder}。
 *
 * 注：API 版本低于 102 的 binder 视为占位 binder，直接忽略。
 */
public final class ServiceBinder implements XposedServiceHelper.OnServiceListener {
    /**
     * Stores the service only when it reports API 102 or newer; older binders are ignored. The
     * callback runs after a bind and again after a death.
     */
    @Override
    public void onServiceBind(@NonNull XposedService service) {
        int version;
        try {
            version = service.getApiVersion();
        } catch (Throwable t) {
            // A failing version query counts as 0, which falls into the ignored branch.
            version = 0;
        }

        if (version >= 102) {
            ServiceHolder.serviceRef.set(service);
            Log.i("TiebaQuiet", "service bound, api=" + version);
            // A failing callback is only logged; the service stays stored.
            try {
                ServiceHolder.onBoundCallback.run();
            } catch (Throwable t) {
                Log.w("TiebaQuiet", "onBound callback failed", t);
            }
        } else {
            Log.i("TiebaQuiet", "ignore placeholder binder, api=" + version);
        }
    }

    @Override
    public void onServiceDied(@NonNull XposedService service) {
        // 仅当 ref 仍指向此实例时清空，避免误清新进 service
        while (true) {
            if (ServiceHolder.serviceRef.compareAndSet(service, null)) {
                Log.w("TiebaQuiet", "service died");
                try {
                    ServiceHolder.onBoundCallback.run();
                } catch (Throwable t) {
                    Log.w("TiebaQuiet", "onBound callback failed", t);
                }
                return;
            }
            if (ServiceHolder.serviceRef.get() != service) {
                return; // 已被新服务覆盖
            }
        }
    }
}
