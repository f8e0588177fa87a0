/*
 * Stand-in for the Xposed framework's XposedModule base class: log lines go to android.util.Log
 * and to LOG, remote preferences are the ones the service stand-in keeps for the module app.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.util.Log;

import io.github.libxposed.service.XposedService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    public static final int API_VERSION = 100;
    /** Every line logged by a module, in order. */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();

    public int getApiVersion() {
        return API_VERSION;
    }

    public void log(int priority, String tag, String msg) {
        log(priority, tag, msg, null);
    }

    public void log(int priority, String tag, String msg, Throwable tr) {
        LOG.add(tag + ": " + msg + (tr == null ? "" : " [" + tr + "]"));
        Log.println(priority, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
    }

    public SharedPreferences getRemotePreferences(String group) {
        return XposedService.remotePreferences(group);
    }
}
