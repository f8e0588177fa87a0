package io.github.zallador.tiebaquiet;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import counter.HookCounter;

/**
 * Hook 拦截器：
 * kind = 0 → 执行原方法后用 transform 改写返回值，transform 失败时记日志并保留原值。
 * kind = 1 → 调用内层 Hooker，并统计命中 / 错误次数。
 */
public final class HookInterceptor implements XposedInterface.Hooker {

    /**
     * The delegate type follows kind: Transformer for 0, Hooker for 1.
     */
    public final int kind;
    public final Object delegate;
    public final ModuleContext scope;
    public final HookSpec spec;
    public final String tag;

    /** kind = 1：包装内层 Hooker */
    public HookInterceptor(HookSpec spec, XposedInterface.Hooker post, ModuleContext scope, String tag) {
        this.kind = 1;
        this.spec = spec;
        this.delegate = post;
        this.scope = scope;
        this.tag = tag;
    }

    /** kind = 0：transform 包装 */
    public HookInterceptor(Transformer transform, ModuleContext scope, HookSpec spec, String anchor) {
        this.kind = 0;
        this.delegate = transform;
        this.scope = scope;
        this.spec = spec;
        this.tag = anchor;
    }

    @Nullable
    @Override
    public Object intercept(@NonNull XposedInterface.Chain chain) {
        switch (kind) {
            case 0: {
                // An exception from the original method leaves this case as a WrappedHookException,
                // and the transform is skipped. An enclosing kind 1 interceptor unwraps it.
                Object result = HookSpec.proceedOrWrap(chain);
                try {
                    result = ((Transformer) delegate).apply(result);
                } catch (Throwable t) {
                    scope.module.log(Log.WARN, "TiebaQuiet",
                            spec.hookName + " transform failed " + tag, t);
                }
                return result;
            }
            default: {
                String anchor = tag;
                XposedModule m = scope.module;
                String id = spec.hookName;
                String key = spec.prefKey;
                Object ret;
                try {
                    XposedInterface.Hooker inner = (XposedInterface.Hooker) delegate;
                    ret = inner.intercept(chain);
                } catch (WrappedHookException wrapped) {
                    throw sneakyThrow(wrapped.getCause());
                } catch (Throwable t) {
                    long cnt = incrementCount(key, true);
                    // Logs the first five and every hundredth, for example #1 through #5, #100,
                    // #200. With no counter cnt is 0, so every call is logged.
                    if (cnt <= 5 || cnt % 100 == 0) {
                        m.log(Log.WARN, "TiebaQuiet",
                                id + " hook body error " + anchor + " #" + cnt
                                        + " " + t.getClass().getName(), t);
                    }
                    // Rethrows the same throwable without wrapping it, including checked ones.
                    throw sneakyThrow(t);
                }
                long cnt = incrementCount(key, false);
                if (cnt <= 5 || cnt % 100 == 0) {
                    m.log(Log.INFO, "TiebaQuiet", id + " hit " + anchor + " #" + cnt);
                }
                return ret;
            }
        }
    }

    /** 在读锁下给 key 对应的命中 / 错误计数加一；没有计数器时返回 0。 */
    private static long incrementCount(String key, boolean error) {
        androidx.emoji2.text.p_2 counters = ConfigCache.hookStats;
        // A read lock lets hook threads count in parallel; the counters are atomic, so the
        // increments need no exclusive lock.
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) counters.c;
        lock.readLock().lock();
        try {
            HookCounter entry = counters.E(key);
            if (entry == null) {
                return 0L;
            }
            return error ? entry.errors.incrementAndGet() : entry.hits.incrementAndGet();
        } finally {
            lock.readLock().unlock();
        }
    }

    /** 不声明 throws 也能把任意异常原样抛出。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked under erasure, so checked exceptions pass without a throws clause.
        // The return type lets callers write "throw sneakyThrow(t)" to end the path.
        throw (T) thrown;
    }
}
