/* Something that redraws its state when asked. */
package callback;

public interface Refreshable {
    void refresh();
}
