/*
 * Holds one value given at construction and returns it from every intercept call.
 */
package io.github.zallador.tiebaquiet;

import io.github.libxposed.api.XposedInterface;

/** Hooker that skips the original call and returns a fixed value. */
public final class ConstantHooker implements XposedInterface.Hooker {
    public final Object constantValue;

    public ConstantHooker(Object constantValue) {
        this.constantValue = constantValue;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        // The chain is never proceeded, so the hooked method's body does not run and its arguments
        // are ignored; a null constant makes the hook return null.
        return constantValue;
    }
}
