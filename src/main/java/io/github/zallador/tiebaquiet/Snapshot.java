/*
 * Immutable pair of a nullable label and a long stamp; EMPTY stands for no value, with a null
 * label and stamp -1.
 */
package io.github.zallador.tiebaquiet;

/**
 * 不可变快照: 值与其戳记绑定成一个值类型.
 */
public final class Snapshot {
    /** 空快照: 无值, 戳记为 -1. */
    public static final Snapshot EMPTY = new Snapshot(null, -1L);

    public final String label;
    public final long stamp;

    public Snapshot(String label, long stamp) {
        this.label = label;
        this.stamp = stamp;
    }
}
