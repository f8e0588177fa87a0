package io.github.zallador.tiebaquiet;

/** 一个开关值及与之对应的时间值。 */
public final class TimedFlag {

    /**
     * Both fields are final, so an instance can be shared across threads once constructed.
     */
    public final boolean enabled;
    public final long deadline;

    public TimedFlag(boolean enabled, long deadline) {
        this.enabled = enabled;
        this.deadline = deadline;
    }
}
