/* of: the error for an inset-group entry that is not a listener of the expected type. */
package util;

import java.util.List;

public final class EntryCastError {
    private EntryCastError() {}

    public static RuntimeException of(List<?> entries, int index) {
        Object entry = entries.get(index);
        return new ClassCastException(entry == null ? "null" : entry.getClass().getName());
    }
}
