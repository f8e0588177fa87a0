package io.github.zallador.tiebaquiet;

/**
 * 把 {@code XposedInterface.Chain#proceed()} 抛出的异常包装成 RuntimeException，
 * 由 {@link HookInterceptor} 拆包后原样重新抛出。
 */
public final class HookCallException extends RuntimeException {
    /**
     * HookInterceptor rethrows getCause(), so the cause given here is what callers finally see.
     */
    public HookCallException(Throwable cause) {
        super(cause);
    }
}
