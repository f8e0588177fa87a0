/*
 * Immutable holder that pairs a string key with a long timestamp; neither field is checked at
 * construction.
 */
package io.github.zallador.tiebaquiet;

/** A key paired with a timestamp. */
public final class KeyTimestamp {
    public final String key;
    public final long timestamp;

    public KeyTimestamp(String key, long timestamp) {
        this.key = key;
        this.timestamp = timestamp;
    }
}
