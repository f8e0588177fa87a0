/*
 * ConfigStore.postResetCallback submits this Runnable; when it runs, it passes the stored flag to
 * the owner's callback.
 */
package io.github.zallador.tiebaquiet;

import java.util.function.Consumer;

/** Delivers a reset result to the settings fragment. */
public final class ResetCallbackTask implements Runnable {
    public final Consumer<Boolean> owner;
    public final boolean enabled;

    public ResetCallbackTask(Consumer<Boolean> owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        owner.accept(enabled);
    }
}
