/* A span over one emoji in an Editable; FeatureHost.deleteEmojiSpans deletes such spans whole. */
package androidx.emoji2.text;

public class a0_2 {
}
