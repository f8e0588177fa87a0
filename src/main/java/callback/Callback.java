/* Receives an install step's diagnostics and results, as ConfigHandler logs them. */
package callback;

public interface Callback {
    void onDiagnosticReceived();

    void onResultReceived(int code, Object data);
}
