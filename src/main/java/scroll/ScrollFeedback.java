/* Hears a scroll reach its limit or move. */
package scroll;

public interface ScrollFeedback {
    void onScrollLimit(int deviceId, int source, int axis, boolean atStart);

    void onScrollProgress(int deviceId, int source, int axis, int deltaPixels);
}
