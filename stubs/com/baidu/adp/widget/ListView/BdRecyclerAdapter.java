/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.adp.widget.ListView;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.tieba.feed.list.TemplateAdapter;

/** Wraps a card adapter for a BdRecyclerView; one text row per card. */
public class BdRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final TemplateAdapter inner;

    public BdRecyclerAdapter(TemplateAdapter inner) {
        this.inner = inner;
    }

    /** The wrapped adapter. */
    public Object L() {
        return inner;
    }

    /** Header rows before the wrapped items. */
    public int K() {
        return 0;
    }

    @Override public int getItemCount() {
        return inner.getItemCount();
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
        };
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(String.valueOf(inner.getItem(position)));
    }
}
