/* The editor connection whose batch edit FeatureHost.deleteEmojiSpans opens and closes. */
package input;

public interface EditConnection {
    boolean beginBatchEdit();

    boolean endBatchEdit();
}
