/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.live;

import android.content.Context;
import android.view.View;

public class LiveAdapter {
    private final Context context;

    public LiveAdapter(Context context) {
        this.context = context;
    }

    /** Fills a live row and returns its view. */
    public View fill() {
        return new View(context);
    }

    /** Creates a live card view. */
    public View createCard() {
        return new View(context);
    }

    /** Binds the live card inserted into a forum list and returns its view. */
    public View bindFrsInsert(Object data) {
        return new View(context);
    }
}
