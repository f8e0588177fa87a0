/*
 * Chooses the scroll-insets implementation once, in the constructor, from the running SDK level.
 * The final impl field then stays fixed and is the only state the holder keeps.
 */
package app.insets;

import android.os.Build;

import androidx.core.widget.NestedScrollView;

import io.github.zallador.tiebaquiet.FeatureHost;

// Uses the API 35 implementation when available, otherwise a fallback.
public final class ScrollInsetsHolder {

    public final ScrollInsets impl;

    public ScrollInsetsHolder(NestedScrollView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            impl = new ModernScrollInsets(view);
        } else {
            impl = new FeatureHost(13);
        }
    }

}
