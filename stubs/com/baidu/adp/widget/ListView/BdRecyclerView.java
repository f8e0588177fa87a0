/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.adp.widget.ListView;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView$a;

public class BdRecyclerView extends RecyclerView {
    public BdRecyclerView(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public Object getWrappedAdapter() {
        Adapter<?> adapter = getAdapter();
        return adapter instanceof BdRecyclerAdapter ? ((BdRecyclerAdapter) adapter).L() : adapter;
    }

    public int getHeaderViewsCount() {
        return 0;
    }

    /** The host's form of the child attach listener: called as each child attaches and detaches. */
    public void addOnChildAttachStateChangeListener(RecyclerView$a listener) {
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override public void onChildViewAttachedToWindow(View view) {
                listener.onChildViewAttachedToWindow(view);
            }

            @Override public void onChildViewDetachedFromWindow(View view) {
                listener.onChildViewDetachedFromWindow(view);
            }
        });
    }
}
