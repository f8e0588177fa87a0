/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.pb;

public class PbRequestBuilder {
    /** 1: only the thread author's posts. */
    public int lz;
    /** 1: posts in reverse order. */
    public int r;
}
