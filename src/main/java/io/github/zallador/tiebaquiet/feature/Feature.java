/*
 * Base class for switchable features. Each instance is keyed by its id: isEnabled reads the
 * boolean preference stored under that id from the HookEnv, and falls back to defaultEnabled.
 * Subclasses implement install and usually call skip, replace or after, which all route into hook.
 * hook registers an interceptor through the module under a composite id and reports success as a
 * boolean rather than throwing.
 */
package io.github.zallador.tiebaquiet.feature;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

import functions.ChainTransform;
import checks.ArgChecks;

/**
 * 单个可开关的功能：开关状态按 id 从偏好读取，{@code install} 时挂钩宿主方法。
 */
public abstract class Feature {

    public static final String TAG = "TiebaQuiet";

    private final String id;
    private final String title;
    private final String summary;
    private final int phase;
    private final boolean defaultEnabled;

    public Feature(String id, String title, String summary, int phase, boolean defaultEnabled) {
        ArgChecks.checkNotNull("id", id);
        ArgChecks.checkNotNull("title", title);
        ArgChecks.checkNotNull("summary", summary);
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.phase = phase;
        this.defaultEnabled = defaultEnabled;
    }

    public final String getId() { return id; }

    public final String getTitle() { return title; }

    public final String getSummary() { return summary; }

    public final int getPhase() { return phase; }

    public final boolean getDefaultEnabled() { return defaultEnabled; }

    public final boolean isEnabled(HookEnv env) {
        ArgChecks.checkNotNull("env", env);
        // The feature id is used directly as the SharedPreferences key, so two features with the
        // same id would share one switch; an absent key yields defaultEnabled.
        return env.getPrefs().getBoolean(id, defaultEnabled);
    }

    /**
     * 安装本功能的挂钩。
     *
     * @param env 运行环境
     */
    public abstract boolean install(HookEnv env);

    /**
     * 拦截 {@code method} 的调用，调用链交给 {@code hooker} 处理。
     *
     * @return method 为 null 或挂钩失败时返回 false
     */
    public final boolean hook(HookEnv env, Method method, ChainTransform hooker) {
        ArgChecks.checkNotNull("env", env);
        ArgChecks.checkNotNull("hooker", hooker);
        // A null Method is reported as false instead of throwing, so an install can pass a
        // possibly absent method straight through and just check the result.
        if (method == null) {
            return false;
        }
        // The hook id combines the feature id with the declaring class's simple name and the
        // method name, e.g. feature "splash" hooking Foo.bar gives "splash:Foo#bar".
        try {
            ((XposedModule) env.getModule()).hook(method)
                    .setId(id + ":" + method.getDeclaringClass().getSimpleName() + "#" + method.getName())
                    .intercept(chain -> hooker.invoke(chain));
            return true;
        } catch (Throwable e) {
            ((XposedModule) env.getModule()).log(4, TAG,
                    "hook " + method.getDeclaringClass().getName() + "#" + method.getName() + " failed", e);
            // Any Throwable from registration is logged under TAG with the fully qualified class
            // name and then swallowed; the caller only sees false.
            return false;
        }
    }

    /** 短路：直接返回 null，不执行原方法。 */
    private static Object skipChain(XposedInterface.Chain chain) {
        ArgChecks.checkNotNull("it", chain);
        // The chain is never proceeded, so the original method body does not run and the caller
        // receives null.
        return null;
    }

    /** 替换返回值：不执行原方法，恒返回 value。 */
    private static Object replaceChain(Object value, XposedInterface.Chain chain) {
        ArgChecks.checkNotNull("it", chain);
        // value is captured once when replace is called and returned on every invocation; the
        // original method is never run.
        return value;
    }

    /** 后置改写：先执行原方法，再用 transform 改返回值。 */
    private static Object afterChain(ChainTransform transform, XposedInterface.Chain chain) {
        ArgChecks.checkNotNull("chain", chain);
        // proceed runs the original method first; transform gets its return value, and whatever
        // transform returns becomes the method's result.
        return transform.invoke(chain.proceed());
    }

    /** 短路调用：直接替换为返回 null。 */
    public final boolean skip(HookEnv env, Method method) {
        ArgChecks.checkNotNull("env", env);
        return hook(env, method, chain -> skipChain((XposedInterface.Chain) chain));
    }

    /** 只替换返回值。 */
    public final boolean replace(HookEnv env, Method method, Object value) {
        ArgChecks.checkNotNull("env", env);
        return hook(env, method, chain -> replaceChain(value, (XposedInterface.Chain) chain));
    }

    /** 后置改写返回值。 */
    public final boolean after(HookEnv env, Method method, ChainTransform transform) {
        ArgChecks.checkNotNull("env", env);
        ArgChecks.checkNotNull("transform", transform);
        // Here the ChainTransform is applied to the original return value, not to the chain as in
        // hook.
        return hook(env, method, chain -> afterChain(transform, (XposedInterface.Chain) chain));
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }
    }
}
