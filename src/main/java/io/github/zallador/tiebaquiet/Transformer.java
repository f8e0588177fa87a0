/*
 * Single-method type, usable as a lambda, that HookCallback consumes in transform mode.
 */
package io.github.zallador.tiebaquiet;

/**
 * 变换模式 hook:Proceed 原方法后,以 {@code original} 为实参回调。
 * 返回替换后的值(原样返回=不改);抛异常时记日志并保留原值。
 */
@FunctionalInterface
public interface Transformer {
    Object apply(Object original);
}
