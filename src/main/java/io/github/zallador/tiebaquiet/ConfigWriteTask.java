/*
 * Runs on a worker to save one boolean flag through the store's configWriter while holding
 * ConfigStore.LOCK, so the save cannot interleave with the constructor's migration. A throw or any
 * writer result other than 1 counts as a failed write and is logged. The outcome, the key and the
 * callback are then handed as a WriteResultTask to the store's callback executor.
 */
package io.github.zallador.tiebaquiet;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

/** Writes one config flag and posts the outcome to the store's callback executor. */
public final class ConfigWriteTask implements Runnable {
    public final ConfigStore store;
    public final String key;
    public final boolean value;
    public final BiConsumer<String, Boolean> callback;

    public ConfigWriteTask(ConfigStore store, String key, boolean value, BiConsumer<String, Boolean> callback) {
        this.store = store;
        this.key = key;
        this.value = value;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean written = false;
        try {
            synchronized (ConfigStore.LOCK) {
                // A result of 1 is the only code treated as saved; every other code leaves written
                // false.
                written = store.configWriter.write(key, value) == 1;
            }
        } catch (Throwable throwable) {
            Log.w(ConfigStore.LOG_TAG, "commit failed (config group): ".concat(key), throwable);
        }
        if (!written) {
            Log.w(ConfigStore.LOG_TAG, "config write failed: ".concat(key));
        }
        // With no callback executor the outcome is not delivered to anyone.
        Executor executor = store.callbackExecutor;
        if (executor != null) {
            executor.execute(new WriteResultTask(callback, key, written));
        }
    }
}
