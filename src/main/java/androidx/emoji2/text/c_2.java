/* Tooltip helper: j0 sets a view's tooltip text. */
package androidx.emoji2.text;

import android.view.View;

import androidx.appcompat.widget.TooltipCompat;

public final class c_2 {
    private c_2() {}

    public static void j0(View view, CharSequence text) {
        TooltipCompat.setTooltipText(view, text);
    }
}
