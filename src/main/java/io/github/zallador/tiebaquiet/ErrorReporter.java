/*
 * Callback that receives a location string and the throwable raised there.
 */
package io.github.zallador.tiebaquiet;

/**
 * 异常上报回调: 出错位置与异常.
 */
public interface ErrorReporter {
    void report(String where, Throwable t);
}
