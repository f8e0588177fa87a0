/*
 * Stand-in for the Xposed service helper: the framework hands its service to each registered
 * listener; bind() and die() are what the framework does when it connects or goes away.
 */
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {

    public interface OnServiceListener {
        void onServiceBind(XposedService service);
        void onServiceDied(XposedService service);
    }

    private static final List<OnServiceListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile XposedService bound;

    private XposedServiceHelper() {
    }

    public static void registerListener(OnServiceListener listener) {
        LISTENERS.add(listener);
        XposedService service = bound;
        if (service != null) listener.onServiceBind(service);
    }

    public static void bind(XposedService service) {
        bound = service;
        for (OnServiceListener l : LISTENERS) l.onServiceBind(service);
    }

    public static void die() {
        XposedService service = bound;
        bound = null;
        if (service != null) for (OnServiceListener l : LISTENERS) l.onServiceDied(service);
    }
}
