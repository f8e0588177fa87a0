/*
 * Coordinator-layout behavior that first lays the child out through layoutChild, then records the
 * child's top and left in a lazily created ViewOffsetHelper. It then shifts the child by the
 * difference between the recorded values and its current position. Subclasses may override
 * layoutChild to change how the child is placed.
 */
package app.offset;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.behavior.BaseBehavior;

/**
 * Behavior that sets up a {@link ViewOffsetHelper} on layout, records the child's top and left
 * and re-applies the recorded offsets.
 */
public abstract class ViewOffsetBehavior extends BaseBehavior {

    public ViewOffsetHelper offsetHelper;

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        layoutChild(parent, child, layoutDirection);
        // Created once, on the first layout, and bound for good to the child passed at that time.
        if (offsetHelper == null) {
            offsetHelper = new ViewOffsetHelper(child);
        }
        View view = ((View) offsetHelper.payload);
        offsetHelper.referenceId = view.getTop();
        offsetHelper.layoutId = view.getLeft();
        View target = ((View) offsetHelper.payload);
        // Both values were just read from the same view, so the difference is zero here. For
        // example, a recorded top of 40 and a current top of 40 give an offset of 0.
        int offsetTop = offsetHelper.referenceId - target.getTop();
        target.offsetTopAndBottom(offsetTop);
        int offsetLeft = offsetHelper.layoutId - target.getLeft();
        target.offsetLeftAndRight(offsetLeft);
        return true;
    }

    public void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        parent.q(child, layoutDirection);
    }

}
