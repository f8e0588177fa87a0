package io.github.zallador.tiebaquiet;

public interface ErrorCallback {
    /**
     * Receives the name of the failing step together with the throwable it raised.
     */
    void onError(String stepName, Throwable throwable);
}
