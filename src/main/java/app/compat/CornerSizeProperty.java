/*
 * Animatable float property that reads and writes one slot, picked by index, of a
 * ShapeAppearance's cornerSizes array. A write that changes the slot pushes a value derived from
 * getCornerSize() to the linked MaterialButton and then invalidates the drawable.
 */
package app.compat;

import com.google.android.material.button.MaterialButton;

import animation.EventDispatcher;
import io.github.zallador.tiebaquiet.ReportTask;

public final class CornerSizeProperty extends EventDispatcher {
  public final int index;

  public CornerSizeProperty(int index) {
    this.index = index;
  }

  @Override
  public final void setValue(final ShapeHolder holder, float value) {
    ShapeAppearance shapeAppearance = (ShapeAppearance)holder;
    if (shapeAppearance.cornerSizes != null
        && shapeAppearance.cornerSizes[index] != value) {
      shapeAppearance.cornerSizes[index] = value;
      ReportTask reportTask = shapeAppearance.reportTask;
      if (reportTask != null) {
        float cornerSize = shapeAppearance.getCornerSize();
        MaterialButton materialButton = (MaterialButton) reportTask.target;
        // The button gets 11% of the corner size, truncated: 100.0 gives 11 and 9.0 gives 0. The
        // button is updated only when this differs.
        int asi = (int) (0.11f * cornerSize);
        if (materialButton.F != asi) {
          materialButton.F = asi;
          materialButton.w();
          materialButton.invalidate();
        }
      }
      shapeAppearance.invalidateSelf();
    }
  }

  @Override
  public final float getValue(final ShapeHolder holder) {
    ShapeAppearance shapeAppearance = (ShapeAppearance)holder;
    // With no array, reads return 0 and setValue ignores writes.
    return shapeAppearance.cornerSizes == null ? 0.0f : shapeAppearance.cornerSizes[index];
  }
}
