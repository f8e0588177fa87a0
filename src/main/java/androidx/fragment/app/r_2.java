/* d: the error for an inset-group entry that is not a listener of the expected type. */
package androidx.fragment.app;

import java.util.List;

public final class r_2 {
    private r_2() {}

    public static RuntimeException d(List<?> entries, int index) {
        Object entry = entries.get(index);
        return new ClassCastException(entry == null ? "null" : entry.getClass().getName());
    }
}
