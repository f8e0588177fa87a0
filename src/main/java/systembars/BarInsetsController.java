/* The last system and stable bar insets seen, and the groups of views that follow them. */
package systembars;

import androidx.core.graphics.Insets;

import java.util.ArrayList;

public final class BarInsetsController {
    public final ArrayList<BarGroup> groups = new ArrayList<>();
    public Insets insets;
    public Insets stableInsets;
}
