/*
 * ConfigStore.postResetCallback submits this Runnable; when it runs, it passes the owning
 * listener's fragment and the stored flag to SettingsFragment.invokeResetResult.
 */
package io.github.zallador.tiebaquiet;

/** Delivers a reset result to the settings fragment. */
public final class ResetCallbackTask implements Runnable {
    public final SettingsPreferenceListener owner;
    public final boolean enabled;

    public ResetCallbackTask(SettingsPreferenceListener owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        boolean enabled = this.enabled;
        SettingsFragment.invokeResetResult(owner.fragment, enabled);
    }
}
