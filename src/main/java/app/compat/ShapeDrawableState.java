/*
 * Holds the shareable drawing state of a ShapeAppearance drawable: shape model, border, tints,
 * tint mode, alpha values, scale, shadow offsets and paint style. newDrawable builds a fresh
 * ShapeAppearance from this state, and the copy constructor duplicates a state field by field.
 */
package app.compat;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import border.ShapeBorder;

public class ShapeDrawableState extends Drawable.ConstantState {
    public ColorStateList fillTint = null;
    public ColorStateList strokeTint = null;
    public ColorStateList tintList = null;
    public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public float alpha;

    public Rect padding = null;
    public ShapeModel shapeModel;

    public ShapeBorder shapeBorder;

    public float scale = 1.0F;

    public float alpha2 = 1.0F;

    public int alpha3 = 255;

    public float shadowDx = 0.0f;
    public float shadowDy = 0.0f;
    public int shadowRadius = 0;
    public int flags = 0;
    public Paint.Style paintStyle = Paint.Style.FILL_AND_STROKE;

    public ShapeDrawableState(ShapeModel model) {
        shapeModel = model;
        shapeBorder = null;
    }

    @Override
    public Drawable newDrawable() {
        // Both dirty flags are set on the new drawable, marking its fill and stroke paths as
        // needing a rebuild from this state.
        ShapeAppearance ShapeAppearance = new ShapeAppearance(this);
        ShapeAppearance.pathDirty = true;
        ShapeAppearance.strokePathDirty = true;
        return ShapeAppearance;
    }

    @Override
    public final int getChangingConfigurations() {
        return 0;
    }

    public ShapeDrawableState(ShapeDrawableState other) {
        shapeModel = other.shapeModel;
        shapeBorder = other.shapeBorder;
        alpha = other.alpha;
        fillTint = other.fillTint;
        strokeTint = other.strokeTint;
        tintMode = other.tintMode;
        tintList = other.tintList;
        alpha3 = other.alpha3;
        scale = other.scale;
        flags = other.flags;
        alpha2 = other.alpha2;
        shadowDx = other.shadowDx;
        shadowDy = other.shadowDy;
        shadowRadius = other.shadowRadius;
        paintStyle = other.paintStyle;
        // Padding gets its own Rect, so changing one state's padding leaves the other alone. The
        // model, border and tint lists are shared by reference.
        if (other.padding != null) {
            padding = new Rect(other.padding);
        }
    }
}
