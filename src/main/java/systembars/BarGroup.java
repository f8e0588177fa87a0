/* One group of views that follow the bar insets. */
package systembars;

import java.util.ArrayList;

public final class BarGroup {
    public final ArrayList<Object> entries = new ArrayList<>();
}
