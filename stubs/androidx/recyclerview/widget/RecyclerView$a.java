/*
 * Stand-in for a type of the host app com.baidu.tieba (not rebuilt): the host ships its own
 * obfuscated copy of RecyclerView, whose child attach listener is RecyclerView$a; only its two
 * callbacks.
 */
package androidx.recyclerview.widget;

import android.view.View;

public interface RecyclerView$a {
    void onChildViewAttachedToWindow(View view);

    void onChildViewDetachedFromWindow(View view);
}
