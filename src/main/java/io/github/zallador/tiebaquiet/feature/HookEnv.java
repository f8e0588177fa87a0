/*
 * Immutable bundle handed to each Feature during install. It holds the module, which Feature casts
 * to XposedModule to hook and log; a class loader; the anchors; the preference store that
 * isEnabled reads switches from; and the process name. All five are null-checked and fixed in the
 * constructor, and exposed only through getters.
 */
package io.github.zallador.tiebaquiet.feature;

import android.content.SharedPreferences;

import anchors.HookAnchors;

import io.github.zallador.tiebaquiet.TiebaQuietModule;

import checks.ArgChecks;

/**
 * Feature 安装期的运行环境：模块自身、类加载器、锚点、偏好和进程名。
 */
public final class HookEnv {

    private final TiebaQuietModule module;

    private final ClassLoader loader;

    private final HookAnchors anchors;

    private final SharedPreferences prefs;

    private final String processName;

    public HookEnv(TiebaQuietModule module, ClassLoader loader, HookAnchors anchors, SharedPreferences prefs, String processName) {
        ArgChecks.checkNotNull("module", module);
        ArgChecks.checkNotNull("loader", loader);
        ArgChecks.checkNotNull("anchors", anchors);
        ArgChecks.checkNotNull("prefs", prefs);
        ArgChecks.checkNotNull("processName", processName);
        this.module = module;
        this.loader = loader;
        this.anchors = anchors;
        this.prefs = prefs;
        this.processName = processName;
    }

    public final TiebaQuietModule getModule() {
        return module;
    }

    public final ClassLoader getLoader() {
        return loader;
    }

    public final HookAnchors getAnchors() {
        return anchors;
    }

    /**
     * Keys in this store are feature ids; Feature.isEnabled reads a boolean under each id.
     */
    public final SharedPreferences getPrefs() {
        return prefs;
    }

    public final String getProcessName() {
        return processName;
    }
}
