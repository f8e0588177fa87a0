/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.keepalive;

public class KeepAliveStarter {
    public int started;

    public void start() {
        started++;
    }
}
