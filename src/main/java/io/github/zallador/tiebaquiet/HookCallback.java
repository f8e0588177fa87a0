/*
 * One Hooker class serving two modes fixed by which constructor ran. Transform mode calls the
 * original method through HookSpec.proceedOrWrap and passes its result to a Transformer. Intercept
 * mode hands the chain to a delegate Hooker. After each successful call, and after each hook body
 * failure, it bumps a counter looked up in FeatureStore.store by spec.prefKey under that store's
 * read lock, and the count throttles logging. hookName holds the anchor name and spec.hookName the
 * feature name, so log lines read as feature plus anchor.
 */
package io.github.zallador.tiebaquiet;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import util.CacheEntry;
import util.SlotPair;

/** 统一的 hook 回调:按 {@link #kind} 决定是「变换模式」还是「拦截模式」。 */
public final class HookCallback implements XposedInterface.Hooker {

    private static final String TAG = "TiebaQuiet";
    private static final int K_TRANSFORM = 0;
    private static final int K_INTERCEPT = 1;

    /**
     * Decides which branch intercept takes and how target is cast.
     */
    public final int kind;
    public final HookSpec spec;
    public final HookContext context;
    public final String hookName;
    /**
     * Holds a Transformer in transform mode and the delegate Hooker in intercept mode.
     */
    public final Object target;

    /** 拦截模式:调用 delegate,累计命中/出错次数并节流记日志。 */
    public HookCallback(HookSpec spec, XposedInterface.Hooker delegate, HookContext context, String hookName) {
        this.kind = K_INTERCEPT;
        this.spec = spec;
        this.context = context;
        this.hookName = hookName;
        this.target = delegate;
    }

    /** 变换模式:Proceed 原方法,再用 transform 变换返回值;变换失败 log 后返回原值。 */
    public HookCallback(Transformer transform, HookContext ctx, HookSpec spec, String hookName) {
        this.kind = K_TRANSFORM;
        this.context = ctx;
        this.spec = spec;
        this.hookName = hookName;
        this.target = transform;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        if (kind == K_TRANSFORM) {
            // 变换模式:Proceed 原方法,再用 transform 变换返回值;变换失败 log 后返回原值。
            Object original = HookSpec.proceedOrWrap(chain);
            try {
                // Only apply sits inside this try, so a throwing transformer is logged and the
                // caller gets the untouched original result.
                return ((Transformer) target).apply(original);
            } catch (Throwable t) {
                context.module.log(Log.WARN, TAG, spec.hookName + " transform failed " + hookName, t);
                return original;
            }
        }
        String hook = hookName;
        XposedModule module = context.module;
        String logName = spec.hookName;
        Object result;
        try {
            // The WrappedHookException catch must come before the Throwable catch. It marks an
            // exception thrown by the original method, which is rethrown as its cause without
            // being counted as a hook body error.
            result = ((XposedInterface.Hooker) target).intercept(chain);
        } catch (WrappedHookException rethrown) {
            // 原方法自身抛出的异常:解包后原样抛出,不计为 hook 体错误。
            throw rethrown.getCause();
        } catch (Throwable t) {
            // hook 体抛错:累加出错计数,前 5 次及此后每 100 次记一条日志,再原样抛出。
            SlotPair store = FeatureStore.store;
            long errCount;
            ReentrantReadWriteLock rwLock = (ReentrantReadWriteLock) store.second;
            // Only the read lock is taken, so concurrent hooks can look up their counters
            // together; the counter itself is bumped with incrementAndGet.
            rwLock.readLock().lock();
            try {
                CacheEntry entry = store.entry(spec.prefKey);
                if (entry == null) {
                    errCount = 0L;
                } else {
                    errCount = entry.errors.incrementAndGet();
                }
            } finally {
                rwLock.readLock().unlock();
            }
            // Throttle example: counts 1 through 5 log, then only multiples of 100 (100, 200,
            // ...), so 6 to 99 stay silent. A missing counters entry leaves the count at 0, which
            // also passes the first test.
            if (errCount <= 5 || errCount % 100 == 0) {
                module.log(Log.WARN, TAG, logName + " hook body error " + hook
                        + " #" + errCount + " " + t.getClass().getName(), t);
            }
            // The hook body's exception is rethrown after counting, not swallowed.
            throw t;
        }
        // 拦截命中:累加命中计数,日志节流规则同上。
        SlotPair store = FeatureStore.store;
        long hitCount;
        ReentrantReadWriteLock rwLock = (ReentrantReadWriteLock) store.second;
        rwLock.readLock().lock();
        try {
            CacheEntry entry = store.entry(spec.prefKey);
            if (entry == null) {
                hitCount = 0L;
            } else {
                hitCount = entry.hits.incrementAndGet();
            }
        } finally {
            rwLock.readLock().unlock();
        }
        // Same throttle as the error path: hits #1 to #5, then #100, #200 and so on are logged at
        // INFO.
        if (hitCount <= 5 || hitCount % 100 == 0) {
            module.log(Log.INFO, TAG, logName + " hit " + hook + " #" + hitCount);
        }
        return result;
    }
}
