/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.live;

import android.content.Context;
import android.widget.FrameLayout;

public class AlaLiveCardView extends FrameLayout {
    public Object data;

    public AlaLiveCardView(Context context) {
        super(context);
    }

    public void bind(Object data) {
        this.data = data;
    }
}
