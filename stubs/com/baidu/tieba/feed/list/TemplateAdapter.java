/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.feed.list;

import java.util.List;

public class TemplateAdapter {
    public List shown;

    public void setList(List cards) {
        shown = cards;
    }

    public Object getItem(int position) {
        return shown.get(position);
    }

    public int getItemCount() {
        return shown == null ? 0 : shown.size();
    }
}
