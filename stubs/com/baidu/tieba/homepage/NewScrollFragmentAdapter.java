/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.homepage;

import java.util.List;

public class NewScrollFragmentAdapter {
    public List tabs;

    /** Sets the home tabs; the first one opens at start. */
    public void r(int selected, List tabs) {
        this.tabs = tabs;
    }
}
