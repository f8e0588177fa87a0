/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.pb;

public class PbModel {
    public PbRequestBuilder last;

    public void addLz(PbRequestBuilder builder) {
        last = builder;
    }

    public void addR(PbRequestBuilder builder) {
        last = builder;
    }
}
