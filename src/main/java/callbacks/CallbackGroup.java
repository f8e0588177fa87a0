/* A group of callbacks run together, in the order they were added. */
package callbacks;

import java.util.ArrayList;
import java.util.List;

public final class CallbackGroup {
    public final List<Runnable> callbacks;

    public CallbackGroup(int capacity) {
        this.callbacks = new ArrayList<>(capacity);
    }
}
