/*
 * Immutable pair of a boolean switch value and the long timestamp stored with it.
 */
package io.github.zallador.tiebaquiet;

/** 开关值与时间戳。 */
public final class FlagSnapshot {
    public final boolean enabled;
    public final long timestamp;

    public FlagSnapshot(boolean enabled, long timestamp) {
        this.enabled = enabled;
        this.timestamp = timestamp;
    }
}
