/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.pb;

public class PbModel {
    public void addLz(PbRequestBuilder builder) {
        builder.lz = 0;
    }

    public void addR(PbRequestBuilder builder) {
        builder.r = 0;
    }
}
