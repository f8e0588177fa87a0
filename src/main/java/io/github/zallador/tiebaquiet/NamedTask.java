/*
 * Immutable pair of a name and the Runnable it labels.
 */
package io.github.zallador.tiebaquiet;

/** 带名称的任务。 */
public final class NamedTask {
    public final String name;
    public final Runnable action;

    public NamedTask(String name, Runnable action) {
        this.name = name;
        this.action = action;
    }
}
