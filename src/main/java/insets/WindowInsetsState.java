/* A view's window insets as InsetsListener receives them. */
package insets;

public final class WindowInsetsState {
    public final WindowInsetsImpl impl;

    public WindowInsetsState(WindowInsetsImpl impl) {
        this.impl = impl;
    }
}
