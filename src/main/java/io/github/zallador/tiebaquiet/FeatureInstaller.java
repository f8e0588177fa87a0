/*
 * Functional interface whose implementations take the hook context and report success as a
 * boolean.
 */
package io.github.zallador.tiebaquiet;

/**
 * 安装一项功能对应的 hook。
 */
@FunctionalInterface
public interface FeatureInstaller {
    boolean installFeature(HookContext ctx);
}
