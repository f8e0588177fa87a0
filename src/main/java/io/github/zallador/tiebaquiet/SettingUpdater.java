package io.github.zallador.tiebaquiet;

/**
 * Passes owner.owner and the local-reset result to the fragment when run.
 */
public final class SettingUpdater implements Runnable {
    public final SettingsClickListener owner;
    public final boolean value;

    public SettingUpdater(SettingsClickListener owner, boolean value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        SettingsFragment.onResetFinished(owner.owner, value);
    }
}
