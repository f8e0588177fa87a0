package io.github.zallador.tiebaquiet;

/**
 * A runnable action paired with a label.
 */
public final class NamedAction {
    public final String label;
    public final Runnable action;

    /**
     * Both values are stored as given, without a null check.
     */
    public NamedAction(String label, Runnable action) {
        this.label = label;
        this.action = action;
    }
}
