package io.github.zallador.tiebaquiet;

/**
 * 作用域匹配器。
 */
@FunctionalInterface
public interface ScopeMatcher {
    /**
     * The single abstract method lets a lambda serve as HookSpec.gate.
     */
    boolean matches(HookContext scope);
}
