/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba;

/** The feed ad requester. */
public class qy8 {
    public int started;

    public void c(c18 request, i18 callback) {
        started++;
    }
}
