package io.github.zallador.tiebaquiet;

/**
 * Only keeps the MainActivity it was created with.
 */
public final class ActivityHolder implements androidx.fragment.app.u0_2 {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
