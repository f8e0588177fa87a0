/*
 * Immutable pair carried by ConfigWriteTask and passed into the WriteResultTask it posts after a
 * write.
 */
package io.github.zallador.tiebaquiet;

/** Settings fragment and flag handed back together with the result of a config write. */
public final class ResetRequest {
    public final SettingsFragment fragment;
    public final boolean enabled;

    public ResetRequest(SettingsFragment fragment, boolean enabled) {
        this.fragment = fragment;
        this.enabled = enabled;
    }
}
