/* Hands one config write's outcome (key, saved or not) to the caller's callback on the callback executor. */
package io.github.zallador.tiebaquiet;

import java.util.function.BiConsumer;

public final class WriteResultTask implements Runnable {
    public final BiConsumer<String, Boolean> callback;
    public final String key;
    public final boolean written;

    public WriteResultTask(BiConsumer<String, Boolean> callback, String key, boolean written) {
        this.callback = callback;
        this.key = key;
        this.written = written;
    }

    @Override
    public void run() {
        callback.accept(key, written);
    }
}
