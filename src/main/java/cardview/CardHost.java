/*
 * A card whose padding settings FeatureHost.applyCardPadding reads and whose shadow padding
 * SlotPair.setShadowPadding sets.
 */
package cardview;

public interface CardHost {
    boolean getUseCompatPadding();

    boolean getPreventCornerOverlap();

    void setShadowPadding(int left, int top, int right, int bottom);
}
