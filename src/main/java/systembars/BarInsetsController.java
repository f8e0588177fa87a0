/* The last system and stable bar insets seen, and the groups of views that follow them. */
package systembars;

import java.util.ArrayList;

import graphics.EdgeInsets;

public final class BarInsetsController {
    public final ArrayList<BarGroup> groups = new ArrayList<>();
    public EdgeInsets insets;
    public EdgeInsets stableInsets;
}
