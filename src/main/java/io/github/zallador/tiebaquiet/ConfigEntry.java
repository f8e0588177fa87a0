/*
 * Immutable holder pairing a string key with a long value.
 */
package io.github.zallador.tiebaquiet;

/** 键与数值。 */
public final class ConfigEntry {
    public final String key;
    public final long value;

    public ConfigEntry(String key, long value) {
        this.key = key;
        this.value = value;
    }
}
