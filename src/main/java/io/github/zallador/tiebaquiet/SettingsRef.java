package io.github.zallador.tiebaquiet;

/**
 * Holds a fragment with the result of the local reset.
 */
public final class SettingsRef {
    public final SettingsFragment owner;
    public final boolean alreadyResettedLocal;

    public SettingsRef(SettingsFragment owner, boolean alreadyResettedLocal) {
        this.owner = owner;
        this.alreadyResettedLocal = alreadyResettedLocal;
    }
}
