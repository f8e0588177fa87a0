/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.adp.widget.ListView;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
}
