package io.github.zallador.tiebaquiet;

/**
 * Immutable text value paired with a long stamp; {@link #UNSET} holds no value.
 */
public final class StampedValue {
    /**
     * Sentinel holding null text and stamp -1.
     */
    public static final StampedValue UNSET = new StampedValue(null, -1L);

    public final String text;
    public final long time;

    public StampedValue(String text, long time) {
        this.text = text;
        this.time = time;
    }
}
