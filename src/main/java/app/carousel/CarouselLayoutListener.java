/*
 * Queues work for a carousel layout manager on the view whenever a layout pass changes the view's
 * width or height.
 */
package app.carousel;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselLayoutListener implements View.OnLayoutChangeListener {
   public final CarouselLayoutManager layoutManager;

   public CarouselLayoutListener(CarouselLayoutManager layoutManager) {
      this.layoutManager = layoutManager;
   }

   // Posts a refresh for the layout manager only when the view's size has changed.
   @Override
   public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // Only sizes are compared: moving from left 0, right 100 to left 10, right 110 keeps the
      // width at 100 and posts nothing.
      if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
         view.post(new androidx.activity.d_2(15, this.layoutManager));
      }

   }
}
