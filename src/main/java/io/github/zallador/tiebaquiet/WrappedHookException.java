/*
 * Unchecked, so it can cross Hooker code that declares no checked exceptions; getCause returns the
 * carried exception.
 */
package io.github.zallador.tiebaquiet;

/** 包裹原方法 proceed 时抛出的异常,拦截回调据此解包并原样抛出原异常。 */
public final class WrappedHookException extends RuntimeException {
    public WrappedHookException(Throwable cause) {
        super(cause);
    }
}
