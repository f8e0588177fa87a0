/*
 * A FeatureHost subclass that only passes the view and the feature number on to the superclass
 * constructor.
 */
package app.insets;

import android.view.View;

import io.github.zallador.tiebaquiet.FeatureHost;

public final class LegacyScrollInsets extends FeatureHost {

    public LegacyScrollInsets(View view, int feature) {
        super(view, feature);
    }

}
