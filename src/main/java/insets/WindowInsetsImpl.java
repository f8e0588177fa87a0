/* Reads the insets of a WindowInsets.Type mask, as shown and as they are whether shown or not. */
package insets;

import android.graphics.Insets;
import android.view.WindowInsets;

import graphics.EdgeInsets;

public final class WindowInsetsImpl {
    public final WindowInsets insets;

    public WindowInsetsImpl(WindowInsets insets) {
        this.insets = insets;
    }

    public EdgeInsets insetsOf(int typeMask) {
        return EdgeInsets.of(insets.getInsets(typeMask));
    }

    public EdgeInsets stableInsetsOf(int typeMask) {
        return EdgeInsets.of(insets.getInsetsIgnoringVisibility(typeMask));
    }
}
