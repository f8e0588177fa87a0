/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.homepage;

public class HomeTabItem {
    /** Tab name. */
    public String b;
    /** Tab code. */
    public String c;

    public HomeTabItem(String b, String c) {
        this.b = b;
        this.c = c;
    }
}
