/*
 * Describes one hook feature and offers the shared steps for turning it on. Its switch is read
 * from two SharedPreferences sources, and a Hooker is registered on a reflected method wrapped in
 * HookCallback. Registration outcomes go to FeatureStore through recordRegistered and
 * recordFailure, keyed by this spec. Hook bodies use proceedOrWrap so that HookCallback can tell
 * exceptions from the original method apart from exceptions thrown by the hook itself.
 */
package io.github.zallador.tiebaquiet;

import android.content.SharedPreferences;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import metrics.CountedHook;

/**
 * 一条 hook 的规格:名称、配置键、版本区间、默认开关、分类与安装器;
 * 并负责注册 hook 与读取开关。
 */
public final class HookSpec implements CountedHook, scope.ScopeItem {
    private static final String TAG = "TiebaQuiet";

    public final String hookName;
    public final String prefKey;
    public final int minVersion, maxVersion;
    public final boolean defaultEnabled;
    public final HookCategory category;
    public final FeatureInstaller installer;

    public HookSpec(String hookName, String prefKey, int minVersion, int maxVersion,
                   boolean defaultEnabled, HookCategory category, FeatureInstaller installer) {
        this.hookName = hookName;
        this.prefKey = prefKey;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.defaultEnabled = defaultEnabled;
        this.category = category;
        this.installer = installer;
    }

    /** 调用原方法;其抛出的异常包成 WrappedHookException,供拦截回调区分原方法异常与 hook 体异常。 */
    public static Object proceedOrWrap(XposedInterface.Chain chain) {
        try {
            return chain.proceed();
        } catch (Throwable t) {
            // Any throwable, checked or not, leaves as a WrappedHookException; HookCallback's
            // intercept path unwraps it and rethrows the cause.
            throw new WrappedHookException(t);
        }
    }

    /** 注册 hook:锚点缺失或安装抛异常时记录失败并返回 false;
     *  回调以 ExceptionMode.PROTECTIVE 注册。 */
    public final boolean installHook(HookContext ctx, java.lang.reflect.Method target, String anchorName,
                                     XposedInterface.Hooker hooker) {
        XposedModule module = ctx.module;
        String hook = this.hookName;
        // A null target means the anchor method was not found. That case is recorded as a failure
        // and logged at INFO rather than ERROR.
        if (target == null) {
            FeatureStore.recordFailure(this, "锚点缺失 " + anchorName);
            module.log(Log.INFO, TAG, hook + " skip: anchor missing " + anchorName);
            return false;
        }
        try {
            // The id joins feature and anchor with '#', so feature X on anchor Y gets id X#Y. The
            // callback receives anchorName as its hookName, and that is what its hit and error
            // logs print.
            module.hook(target)
                    .setId(hook + "#" + anchorName)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(new HookCallback(this, hooker, ctx, anchorName));
            FeatureStore.recordRegistered(this, anchorName);
            module.log(Log.INFO, TAG, hook + " registered " + anchorName);
            return true;
        } catch (Throwable t) {
            // 单条 hook 安装异常:记日志与失败原因,返回 false,不外抛。
            module.log(Log.ERROR, TAG, hook + " hook failed " + anchorName, t);
            FeatureStore.recordFailure(this, "hook 安装失败 " + anchorName);
            return false;
        }
    }

    /** 读启用态：优先新 SP,其次旧 SP,两者都无时回落默认开关。 */
    public final boolean readEnabledFlag(HookContext ctx) {
        XposedModule module = ctx.module;
        boolean enabled = this.defaultEnabled;
        String key = this.prefKey;
        Boolean fromNew = null, fromLegacy = null;
        try {
            SharedPreferences rs = ctx.prefs;
            // contains is checked first, so an absent key leaves null instead of the default and
            // the legacy source can still decide. Each source has its own try, so a failing new
            // store still lets the legacy one be read.
            if (rs != null && rs.contains(key)) {
                fromNew = rs.getBoolean(key, enabled);
            }
        } catch (Throwable t) {
            module.log(Log.WARN, TAG, "read new config failed: ".concat(key), t);
        }
        try {
            SharedPreferences cs = ctx.cachePrefs;
            if (cs != null && cs.contains(key)) {
                fromLegacy = cs.getBoolean(key, enabled);
            }
        } catch (Throwable t) {
            module.log(Log.WARN, TAG, "read legacy config failed: ".concat(key), t);
        }
        // Example: default true, the new store lacks the key and the legacy store holds false, so
        // the result is false. defaultEnabled comes back only when neither store has the key.
        if (fromNew != null) {
            enabled = fromNew;
        } else if (fromLegacy != null) {
            enabled = fromLegacy;
        }
        return enabled;
}

    /** 以 {@link ConstantHooker} 包装 value 后委托 {@link #installHook}。 */
    public final boolean installHookWithAdapter(HookContext ctx, java.lang.reflect.Method target, String anchorName,
                                                Object value) {
        // installHook's null-target and failure handling apply unchanged to this path.
        return installHook(ctx, target, anchorName, new ConstantHooker(value));
}
}
